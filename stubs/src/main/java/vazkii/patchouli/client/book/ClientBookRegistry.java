// Part of the stand-in for the mod Patchouli.
package vazkii.patchouli.client.book;

/** The client's books. Reloading them re-reads the books' pages, which are only drawn; here it counts the reloads. */
public final class ClientBookRegistry {
    public static final ClientBookRegistry INSTANCE = new ClientBookRegistry();

    private int reloads;

    private ClientBookRegistry() {
    }

    public synchronized void reload() { reloads++; }

    public synchronized int reloads() { return reloads; }
}
