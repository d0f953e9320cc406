package io.github.branelia.lantea.client.jumper;

import io.github.branelia.lantea.core.jumper.JumperName;
import io.github.branelia.lantea.item.JumperRemoteItem;
import io.github.branelia.lantea.jumper.JumperNames;
import io.github.branelia.lantea.jumper.JumperNaming;
import io.github.branelia.lantea.jumper.JumperNetwork;

import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.inventory.AnvilScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.inventory.ContainerListener;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ContainerScreenEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.event.AnvilUpdateEvent;

/**
 * Il lato client della rinomina del jumper sull'incudine.
 *
 * <p>Sopra all'incudine si scrive una riga su quel che si sta scrivendo e
 * sulla risposta del server; la casella del nome si compila da sola col nome
 * della remota messa nello slot sinistro.</p>
 */
@EventBusSubscriber(modid = "lantea", value = Dist.CLIENT)
public final class JumperNamingView {
    private static final int PLAIN = 0xFFE7C987;
    private static final int REFUSED = 0xFFFF6060;

    /** Quanto sta sopra al bordo dell'incudine la riga di stato. */
    private static final int ABOVE = 12;

    /** Quanto resta scritto il fatto compiuto, in millisecondi. */
    private static final long DONE_SHOWN = 5_000L;

    // La risposta del server: il fatto compiuto, o perché no.
    private static JumperNaming.Told told = JumperNaming.Told.FINE;
    private static String toldName = "";
    private static int toldGene;
    private static long toldAt;

    // Quel che si sta scrivendo, così l'etichetta della finestra dice il fatto prima di mettere mano.
    private static JumperName.Outcome typed = JumperName.Outcome.EMPTY;
    private static boolean refused;

    private JumperNamingView() {
    }

    /** La risposta del server a una rinomina. */
    static void told(JumperNetwork.NameS2C said) {
        // Kept with its timestamp so line() can show the outcome for DONE_SHOWN milliseconds.
        told = JumperNaming.Told.of(said.told());
        toldName = said.name();
        toldGene = said.gene();
        toldAt = Util.getMillis();

        // A nome fatto o azzerato lo si dice sull'action bar; altrimenti si ricalcola
        // il risultato dell'incudine aperta, così il rifiuto si vede subito.
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) return;
        if (told == JumperNaming.Told.NAMED || told == JumperNaming.Told.RESET) {
            minecraft.gui.setOverlayMessage(done(said.name()), false);
        } else if (minecraft.player.containerMenu instanceof AnvilMenu anvil) {
            // Recomputing the result runs onAnvilUpdate again, so refused is re-evaluated against
            // the new answer.
            anvil.createResult();
        }
    }

    @SubscribeEvent
    public static void onAnvilUpdate(AnvilUpdateEvent event) {
        // Only the client and a remote in the left slot are handled. Any other anvil use is left
        // as it is.
        if (!event.getPlayer().level().isClientSide || !JumperNaming.remote(event.getLeft())) return;

        ItemStack remote = event.getLeft();
        // I nomi già presi non si controllano qui: ci pensa il server.
        JumperName.Verdict verdict = JumperName.judge(event.getName(), JumperRemoteItem.number(remote),
                JumperRemoteItem.name(remote), List.of());
        typed = verdict.outcome();
        // TAKEN refuses only while the typed name has the same key as the taken one, so editing it
        // clears the refusal. NO_GENE refuses only names that would be NAMED. GONE refuses
        // everything until an anvil screen opens again.
        refused = switch (told) {
            case TAKEN -> JumperName.key(toldName).equals(JumperName.key(event.getName()));
            case NO_GENE -> typed == JumperName.Outcome.NAMED;
            case GONE -> true;
            default -> false;
        };

        // Il risultato si offre solo per un nome che cambia qualcosa, non rifiutato e senza nulla a destra.
        if (!refused && typed.changes() && event.getRight().isEmpty()) JumperNaming.offer(event, verdict);
        else event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onScreenOpening(ScreenEvent.Opening event) {
        if (event.getNewScreen() instanceof AnvilScreen) {
            // Opening an anvil resets the server's answer and the typed state, so an old refusal
            // does not carry into a new session.
            told = JumperNaming.Told.FINE;
            typed = JumperName.Outcome.EMPTY;
            refused = false;
        }
    }

    /**
     * Quando si mette una remota nello slot sinistro, la casella del nome si
     * compila col nome con cui va.
     */
    private static final ContainerListener BOX =
            new ContainerListener() {
                @Override
                public void slotChanged(AbstractContainerMenu menu, int slot, ItemStack stack) {
                    // Only slot 0 holding a remote gives a name. An empty name means the box is
                    // left alone, so removing the remote does not wipe what was typed.
                    String name = slot == 0 && JumperNaming.remote(stack) ? goesBy(stack) : "";
                    if (name.isEmpty()
                            || !(Minecraft.getInstance().screen instanceof AnvilScreen screen)) return;

                    for (GuiEventListener child : screen.children()) {
                        // Every edit box among the screen's children gets the name.
                        if (child instanceof EditBox box) box.setValue(name);
                    }
                }

                @Override
                public void dataChanged(AbstractContainerMenu menu, int index, int value) {
                }
            };

    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        if (event.getScreen() instanceof AnvilScreen screen) {
            screen.getMenu().addSlotListener(BOX);
        }
    }

    /**
     * Il nome da proporre nella casella.
     *
     * <p>Quello della remota; se manca e la remota ha un numero, il nome
     * generato da quel numero, o il nome numerato se quello non passa il
     * giudizio.</p>
     */
    private static String goesBy(ItemStack remote) {
        String name = JumperRemoteItem.name(remote);
        int number = JumperRemoteItem.number(remote);
        // A remote that has a name, or has no positive number, proposes its own name as it is,
        // even an empty one.
        if (!name.isEmpty() || number <= 0) return name;

        String suggested = JumperNames.of(number).getString();
        // Il nome generato si propone solo se il giudizio lo dà per invariato; altrimenti si scrive col numero.
        boolean lecito = JumperName.judge(suggested, number, "",
                List.<String>of()).outcome() == JumperName.Outcome.UNCHANGED;
        // The generated name is used only when the judgement counts it as UNCHANGED for this
        // number with no current name.
        return lecito ? suggested : JumperNaming.numbered(number);
    }

    @SubscribeEvent
    public static void onDrawForeground(ContainerScreenEvent.Render.Foreground event) {
        if (!(event.getContainerScreen() instanceof AnvilScreen screen)) return;

        Component line = line(JumperNaming.remote(screen.getMenu().getSlot(0).getItem()));
        if (line == null) return;

        // The x centre is half the container width. A y of -ABOVE puts the line 12 pixels above
        // the top edge.
        int width = screen.getXSize();
        event.getGuiGraphics().drawCenteredString(Minecraft.getInstance().font, line, width / 2, -ABOVE,
                refused || typed == JumperName.Outcome.TOO_LONG || typed == JumperName.Outcome.NUMBERED
                        ? REFUSED : PLAIN);
    }

    /**
     * Quel che resta scritto: il fatto compiuto, il costo di quel che si scrive, o il perché no.
     */
    private static Component line(boolean remoteIn) {
        // Without a remote in the left slot, only a completed rename or reset is shown, for up to
        // 5000 ms after the answer.
        if (!remoteIn) {
            // Senza remota si mostra solo il fatto compiuto, e solo per DONE_SHOWN millisecondi.
            return (told == JumperNaming.Told.NAMED || told == JumperNaming.Told.RESET)
                    && Util.getMillis() - toldAt < DONE_SHOWN ? done(toldName) : null;
        }
        // refused is only set for TAKEN, NO_GENE or GONE, so the default here stands for GONE.
        if (refused) return Component.translatable(switch (told) {
            case TAKEN -> "lantea.jumper.rename.taken";
            case NO_GENE -> "lantea.jumper.rename.no_gene";
            default -> "lantea.jumper.remote.gone";
        });

        return switch (typed) {
            // 20 is passed to the text as the length limit.
            case TOO_LONG -> Component.translatable("lantea.jumper.rename.too_long", JumperName.MAX);
            case NUMBERED -> Component.translatable("lantea.jumper.rename.numbered");
            case RESET -> Component.translatable("lantea.jumper.rename.free");
            default -> Component.translatable("lantea.jumper.rename.cost", JumperName.GENE_COST);
        };
    }

    /** Quel che è stato fatto: il nome nuovo col suo gene, o l'azzeramento. */
    private static Component done(String name) {
        // Callers only reach this after NAMED or RESET, so any answer other than NAMED shows the
        // reset text.
        return told == JumperNaming.Told.NAMED
                ? Component.translatable("lantea.jumper.rename.done", name, toldGene)
                : Component.translatable("lantea.jumper.rename.reset");
    }
}
