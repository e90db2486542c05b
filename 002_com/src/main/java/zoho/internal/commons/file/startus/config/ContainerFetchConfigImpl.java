/*
 * Records options for fetching a container, each set through a method that returns this for
 * chaining and read back through the is/get methods.
 */
package zoho.internal.commons.file.startus.config;

import com.zoho.commons.file.stratus.config.ContainerFetchConfig;

public class ContainerFetchConfigImpl implements ContainerFetchConfig {

    private boolean retrieveMeta;
    private String version;
    private boolean fetchElements;

    @Override
    public ContainerFetchConfig retrieveMeta() {
        // The flag methods can only switch a flag on; no call switches it back off.
        this.retrieveMeta = true;
        return this;
    }

    @Override
    public ContainerFetchConfig setVersion(String versionId) {
        // Stays null until this is called.
        this.version = versionId;
        return this;
    }

    @Override
    public ContainerFetchConfig fetchElements()
    {
        this.fetchElements = true;
        return this;
    }

    public boolean isFetchElements()
    {
        return this.fetchElements;
    }

    public boolean isRetrieveMeta() {
        return this.retrieveMeta;
    }

    public String getVersion() {
        return this.version;
    }
}
