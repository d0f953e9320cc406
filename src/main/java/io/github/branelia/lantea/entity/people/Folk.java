package io.github.branelia.lantea.entity.people;

import io.github.branelia.lantea.core.people.Encounter;
import io.github.branelia.lantea.core.people.Gift;
import io.github.branelia.lantea.core.people.Rhythm;
import io.github.branelia.lantea.core.people.Role;
import io.github.branelia.lantea.entity.TownsfolkEntity;
import io.github.branelia.lantea.server.people.Town;

import java.util.List;
import java.util.Optional;
import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * What one people brings to the neutral entity: how they look, who they are, what shelter means to
 * them, and what they say.
 *
 * <p>Hard boundary: this is server-safe. Implementations must not import client code.
 */
public interface Folk
{
    /** The folk's id. */
    String id();

    /** The dimension this folk inhabits. */
    ResourceKey<Level> world();

    /** The entity type wearing this folk. */
    EntityType<? extends TownsfolkEntity> type();

    /** Every role this folk can fill. */
    List<? extends Role> roles();

    /** The role used when an id no longer names one of {@link #roles()}; {@link #byId} falls back to it. */
    Role fallback();

    /** One role picked for a fresh arrival, spread over the roster. */
    Role anyone(Random random);

    /** A first name for this role and {@code index}. */
    String name(Role role, long index);

    /** How this people divides the day. */
    Rhythm rhythm();

    /** The town they belong to, or empty while there is none. */
    Optional<Town> town(ServerLevel level);

    /** The census phrase describing this people. */
    String census();

    /** The occupation slots granted to one founder of this people. */
    int roster();

    /**
     * A line for a situation, composed and read as natural prose.
     *
     * @param mood the person's side of it, as words; pass an empty list to lean on the keyword
     *        composition alone
     */
    String line(Player traveller, Encounter situation, Random random, List<String> mood);

    /** Does {@code person} fear {@code threat}? */
    boolean fears(TownsfolkEntity person, Player threat);

    /** Is the traveller remarkable enough to be spoken of by this folk? */
    boolean remarkable(Player traveller);

    /** What this role takes when sharing out; nothing by default. */
    default ItemStack treat(Role role, Random random)
    {
        // Callers must read an empty stack as nothing to share.
        return ItemStack.EMPTY;
    }

    /**
     * How this folk takes {@code held} when given. The default is the shared reading of
     * {@link Gifts}.
     */
    default @Nullable Gift gift(ItemStack held)
    {
        // The shared reading gives null for an empty stack and for anything it does not recognise.
        return Gifts.of(held);
    }

    /** The role with this id — or {@link #fallback()} when the id is one the roster no longer has. */
    default Role byId(String id)
    {
        // Roster order; if two roles share an id, the first wins.
        for (Role role : roles())
        {
            if (role.id().equals(id))
            {
                return role;
            }
        }

        // An unknown id falls back rather than failing, so a role dropped from the roster still
        // resolves.
        return fallback();
    }
}
