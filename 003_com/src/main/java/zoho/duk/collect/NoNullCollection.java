/*
 * Marker type for collections whose operations reject null elements.
 */
package zoho.duk.collect;

import java.util.Collection;

public interface NoNullCollection<E> extends Collection<E> {
}
