/*
 * Adapts a ZOSElement to ElementInfoWithContent, exposing its name and its content wrapped through
 * IOUtils. New instances come only from the static wrap.
 */
package zoho.internal.commons.file.startus;

import com.google.common.base.Preconditions;
import com.zoho.commons.file.stratus.ElementInfoWithContent;
import com.zoho.commons.io.IOUtils;
import com.zoho.zos.commons.entity.element.ZOSElement;

import java.io.InputStream;

public class ElementImpl implements ElementInfoWithContent {

    private ElementImpl(ZOSElement zosElement) {
        // A null element throws IllegalArgumentException, so a wrapper never holds null.
        Preconditions.checkArgument(zosElement != null);
        this.encapsulatedElement = zosElement;
    }

    private final ZOSElement encapsulatedElement;


    @Override
    public String getElementName() {
        return encapsulatedElement.getElementName();
    }

    @Override
    public InputStream getElementContent() {
        return IOUtils.wrap(encapsulatedElement.getElementContent());
    }

    static ElementInfoWithContent wrap(ZOSElement zosElement) {
        return new ElementImpl(zosElement);
    }
}
