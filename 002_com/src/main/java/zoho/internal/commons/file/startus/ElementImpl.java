/*
 * Adapts a single element entity to the Element interface, exposing its name and its content as an
 * input stream wrapped by IOUtils.
 */
package zoho.internal.commons.file.startus;

import static com.google.common.base.Preconditions.checkArgument;

import com.zoho.commons.file.stratus.Element;
import com.zoho.commons.io.IOUtils;
import com.zoho.zos.commons.entity.element.ZOSElement;

import java.io.InputStream;

/**
 * <code>ElementImpl</code>
 */
public class ElementImpl implements Element {

    private final ZOSElement encapsulatedElement;

    private ElementImpl(ZOSElement zosElement) {
        // A null entity is rejected with IllegalArgumentException, so the getters below never see
        // null here.
        checkArgument(zosElement != null);
        this.encapsulatedElement = zosElement;
    }

    @Override
    public String getElementName() {
        return encapsulatedElement.getElementName();
    }

    @Override
    public InputStream getElementContent() {
        return IOUtils.wrap(encapsulatedElement.getElementContent());
    }


    /**
     * Used as a method reference by ContainerImpl to turn each listed or looked-up element into an
     * Element.
     */
    static ElementImpl wrap(ZOSElement zosElement) {
        return new ElementImpl(zosElement);
    }
}
