package io.github.branelia.lantea.server.wraith;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.authlib.GameProfile;

import io.github.branelia.lantea.TestStart;
import io.github.branelia.lantea.client.NecklaceTooltip;
import io.github.branelia.lantea.core.wraith.RaidOutlook;
import io.github.branelia.lantea.jumper.CraftTesting;
import io.github.branelia.lantea.registry.LanteaItems;
import io.github.branelia.lantea.WorldsCommands;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.resources.language.I18n;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

/** J77: players are sent their world's raid outlook, which the necklace's tooltip then shows. */
class RaidOutlookSyncTest {

    /** The outlook line the necklace's tooltip shows this client, or null for none. */
    private static String necklaceLine(FakePlayer player) {
        List<Component> lines = new ArrayList<>();
        NecklaceTooltip.onItemTooltip(new ItemTooltipEvent(new ItemStack(LanteaItems.ATHOSIAN_NECKLACE.get()), player, lines,
                TooltipFlag.NORMAL, Item.TooltipContext.EMPTY));
        return lines.isEmpty() ? null : ((TranslatableContents) lines.get(0).getContents()).getKey();
    }

    private static FakePlayer joined(ServerLevel level, double x, double z) {
        FakePlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "necklace"));
        player.setPos(x, 100, z);
        TestStart.server().server().getPlayerList().placeNewPlayer(player);
        NetworkRegistry.setClient(() -> player, () -> player);
        return player;
    }

    @Test
    void aPlayerOnAthosIsToldTonightOnceAthosIsArmedAndOneOnEarthIsToldNone() {
        var start = TestStart.server();
        ServerLevel athos = WorldsCommands.level("athos");
        Language before = Language.getInstance();
        Map<String, String> lines = new HashMap<>();
        for (RaidOutlook o : RaidOutlook.values()) if (o.line() != null) lines.put(o.line(), o.name());
        I18n.setLanguage(Language.fromMap(lines));
        NecklaceTooltip.set(RaidOutlook.UNKNOWN);
        FakePlayer onAthos = joined(athos, 60500.5, 500.5);
        FakePlayer onEarth = null;
        try {
            start.tick(20);
            assertEquals(RaidCalendar.outlook(athos).line(), necklaceLine(onAthos));

            CraftTesting.command(onAthos, "/lantea wraith arm");
            start.tick(20);
            assertEquals(RaidOutlook.TONIGHT, RaidCalendar.outlook(athos));
            assertEquals("lantea.wraith.outlook.tonight", necklaceLine(onAthos));

            onEarth = joined(CraftTesting.overworld(), 60500.5, 500.5);
            start.tick(20);
            assertEquals("lantea.wraith.outlook.none", necklaceLine(onEarth));
        } finally {
            NetworkRegistry.setClient(() -> null, () -> null);
            I18n.setLanguage(before);
            NecklaceTooltip.set(RaidOutlook.UNKNOWN);
            start.server().getPlayerList().remove(onAthos);
            if (onEarth != null) start.server().getPlayerList().remove(onEarth);
        }
    }
}
