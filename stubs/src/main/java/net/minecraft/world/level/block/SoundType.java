// Part of the stand-in for the game.
package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

/** The sounds a block makes, with their volume and pitch. */
public class SoundType {
    /**
     * Unlike the game's SoundType, every constant here has volume and pitch 1 and builds its five
     * events from a "block.<name>.<action>" id. The game mixes volumes (the anvil is quieter), and
     * some of its types borrow another block's events. Its EMPTY also plays the plain
     * intentionally_empty event.
     */
    public static final SoundType EMPTY = of(1.0F, 1.0F, "intentionally_empty");
    public static final SoundType WOOD = of(1.0F, 1.0F, "wood");
    public static final SoundType GRAVEL = of(1.0F, 1.0F, "gravel");
    public static final SoundType GRASS = of(1.0F, 1.0F, "grass");
    public static final SoundType STONE = of(1.0F, 1.0F, "stone");
    public static final SoundType METAL = of(1.0F, 1.0F, "metal");
    public static final SoundType GLASS = of(1.0F, 1.0F, "glass");
    public static final SoundType WOOL = of(1.0F, 1.0F, "wool");
    public static final SoundType SAND = of(1.0F, 1.0F, "sand");
    public static final SoundType SNOW = of(1.0F, 1.0F, "snow");
    public static final SoundType LADDER = of(1.0F, 1.0F, "ladder");
    public static final SoundType ANVIL = of(1.0F, 1.0F, "anvil");
    public static final SoundType SLIME_BLOCK = of(1.0F, 1.0F, "slime_block");
    public static final SoundType WART_BLOCK = of(1.0F, 1.0F, "wart_block");
    public static final SoundType BONE_BLOCK = of(1.0F, 1.0F, "bone_block");
    public static final SoundType LANTERN = of(1.0F, 1.0F, "lantern");
    public static final SoundType CHAIN = of(1.0F, 1.0F, "chain");
    public static final SoundType ROOTED_DIRT = of(1.0F, 1.0F, "rooted_dirt");
    public static final SoundType MOSS = of(1.0F, 1.0F, "moss");
    public static final SoundType MOSS_CARPET = of(1.0F, 1.0F, "moss_carpet");
    public static final SoundType TUFF = of(1.0F, 1.0F, "tuff");
    public static final SoundType CALCITE = of(1.0F, 1.0F, "calcite");
    public static final SoundType SCULK = of(1.0F, 1.0F, "sculk");
    public static final SoundType DEEPSLATE = of(1.0F, 1.0F, "deepslate");
    public static final SoundType POLISHED_DEEPSLATE = of(1.0F, 1.0F, "polished_deepslate");
    public static final SoundType DEEPSLATE_BRICKS = of(1.0F, 1.0F, "deepslate_bricks");
    public static final SoundType DEEPSLATE_TILES = of(1.0F, 1.0F, "deepslate_tiles");
    public static final SoundType COPPER = of(1.0F, 1.0F, "copper");
    public static final SoundType MUD = of(1.0F, 1.0F, "mud");
    public static final SoundType MUD_BRICKS = of(1.0F, 1.0F, "mud_bricks");
    public static final SoundType PACKED_MUD = of(1.0F, 1.0F, "packed_mud");
    public static final SoundType BAMBOO = of(1.0F, 1.0F, "bamboo");
    public static final SoundType BAMBOO_WOOD = of(1.0F, 1.0F, "bamboo_wood");
    public static final SoundType CROP = of(1.0F, 1.0F, "crop");
    public static final SoundType AZALEA = of(1.0F, 1.0F, "azalea");
    public static final SoundType AZALEA_LEAVES = of(1.0F, 1.0F, "azalea_leaves");
    public static final SoundType CHERRY_LEAVES = of(1.0F, 1.0F, "cherry_leaves");
    public static final SoundType PINK_PETALS = of(1.0F, 1.0F, "pink_petals");
    public static final SoundType VINE = of(1.0F, 1.0F, "vine");
    public static final SoundType CANDLE = of(1.0F, 1.0F, "candle");
    public static final SoundType BASALT = of(1.0F, 1.0F, "basalt");
    public static final SoundType NETHER_BRICKS = of(1.0F, 1.0F, "nether_bricks");
    public static final SoundType MANGROVE_ROOTS = of(1.0F, 1.0F, "mangrove_roots");
    public static final SoundType MUDDY_MANGROVE_ROOTS = of(1.0F, 1.0F, "muddy_mangrove_roots");
    public static final SoundType POINTED_DRIPSTONE = of(1.0F, 1.0F, "pointed_dripstone");
    public static final SoundType SWEET_BERRY_BUSH = of(1.0F, 1.0F, "sweet_berry_bush");
    public static final SoundType HANGING_ROOTS = of(1.0F, 1.0F, "hanging_roots");
    public static final SoundType GLOW_LICHEN = of(1.0F, 1.0F, "glow_lichen");
    public static final SoundType DECORATED_POT = of(1.0F, 1.0F, "decorated_pot");
    public static final SoundType POWDER_SNOW = of(1.0F, 1.0F, "powder_snow");
    public static final SoundType LILY_PAD = of(1.0F, 1.0F, "lily_pad");
    public static final SoundType SOUL_SAND = of(1.0F, 1.0F, "soul_sand");
    public static final SoundType CHISELED_BOOKSHELF = of(1.0F, 1.0F, "chiseled_bookshelf");
    public static final SoundType NETHER_WART = of(1.0F, 1.0F, "nether_wart");
    public static final SoundType HARD_CROP = of(1.0F, 1.0F, "hard_crop");
    public static final SoundType STEM = of(1.0F, 1.0F, "stem");
    public static final SoundType CAVE_VINES = of(1.0F, 1.0F, "cave_vines");
    public static final SoundType FLOWERING_AZALEA = of(1.0F, 1.0F, "flowering_azalea");
    public static final SoundType SCAFFOLDING = of(1.0F, 1.0F, "scaffolding");

    public final float volume;
    public final float pitch;
    private final SoundEvent breakSound;
    private final SoundEvent stepSound;
    private final SoundEvent placeSound;
    private final SoundEvent hitSound;
    private final SoundEvent fallSound;

    public SoundType(float volume, float pitch, SoundEvent breakSound, SoundEvent stepSound, SoundEvent placeSound,
            SoundEvent hitSound, SoundEvent fallSound) {
        this.volume = volume;
        this.pitch = pitch;
        this.breakSound = breakSound;
        this.stepSound = stepSound;
        this.placeSound = placeSound;
        this.hitSound = hitSound;
        this.fallSound = fallSound;
    }

    private static SoundType of(float volume, float pitch, String name) {
        return new SoundType(volume, pitch, event(name, "break"), event(name, "step"), event(name, "place"), event(name, "hit"), event(name, "fall"));
    }

    private static SoundEvent event(String block, String what) {
        return SoundEvent.createVariableRangeEvent(ResourceLocation.withDefaultNamespace("block." + block + "." + what));
    }

    public float getVolume() { return volume; }

    public float getPitch() { return pitch; }

    public SoundEvent getBreakSound() { return breakSound; }

    public SoundEvent getStepSound() { return stepSound; }

    public SoundEvent getPlaceSound() { return placeSound; }

    public SoundEvent getHitSound() { return hitSound; }

    public SoundEvent getFallSound() { return fallSound; }
}
