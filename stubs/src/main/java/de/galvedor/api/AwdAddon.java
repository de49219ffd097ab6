/* Stand-in for the addon framework's AwdAddon: the base class that the host creates and enables. */
package de.galvedor.api;

public abstract class AwdAddon {

    AddonContext ctx;

    /** What the host hands the addon: its tables, registrations, settings and scheduler. */
    public AddonContext ctx() {
        return ctx;
    }

    public abstract void onEnable();
}
