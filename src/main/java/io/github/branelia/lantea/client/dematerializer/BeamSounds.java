package io.github.branelia.lantea.client.dematerializer;

import io.github.branelia.lantea.core.dematerializer.Beam;
import io.github.branelia.lantea.core.dematerializer.BeamCone;
import io.github.branelia.lantea.dematerializer.BeamShown;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/**
 * The beam's sounds: a start click, a hum while the beam is up, a stop click,
 * and a pattern sound where the beam lands. Client-only.
 */
public final class BeamSounds {
    private static final String NAMESPACE = "lantea";
    private static final SoundEvent START = event("dematerializer_beam_start");
    private static final SoundEvent LOOP = event("dematerializer_beam_loop");
    private static final SoundEvent STOP = event("dematerializer_beam_stop");
    /** Played where the beam lands when its count changes. */
    private static final SoundEvent PATTERN = event("dematerializer_beam_pattern");

    /** Per shown beam: what it was doing last tick, so an edge is caught once. */
    private static final Map<BeamShown, Track> TRACKS = new WeakHashMap<>();

    private static final class Track {
        Beam.State state = Beam.State.IDLE;
        /**
         * -1 means no count seen yet, so a beam's first tick never plays the pattern sound.
         */
        int count = -1;
        /** The running hum, if any, so it is not started twice. Held weakly, as it holds the beam. */
        WeakReference<Hum> hum;
        /** Ticks the beam has been up, so the loop waits out the start click. */
        int upFor;
    }

    /** Ticks after the start click before the loop starts. */
    private static final int HUM_AFTER = 10;

    private BeamSounds() {
    }

    private static SoundEvent event(String path) {
        return SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath(NAMESPACE, path));
    }

    /**
     * Plays the start, stop and pattern sounds on changes since the last call
     * and keeps the hum running while the beam is up.
     */
    public static void tick(BeamShown be) {
        // Weak keys: a beam's track goes once nothing else holds that beam.
        Track track = TRACKS.computeIfAbsent(be, k -> new Track());
        Beam.State state = be.shownState();
        int count = be.shownCount();
        boolean up = state == Beam.State.CHARGING || state == Beam.State.ON;
        boolean wasUp = track.state == Beam.State.CHARGING || track.state == Beam.State.ON;

        // Rising edge only. The click plays once per time the beam goes up.
        if (up && !wasUp) {
            play(START, lens(be), 1f, 1f);
            track.upFor = 0;
        }
        // The first up tick sets 1, so the hum starts on the 11th up tick, ten ticks after the
        // click.
        track.upFor = up ? track.upFor + 1 : 0;
        // A new hum replaces one that has stopped, for example after fading out before the beam
        // came back up.
        Hum hum = track.hum == null ? null : track.hum.get();
        if (up && track.upFor > HUM_AFTER && (hum == null || hum.isStopped())) {
            hum = new Hum(be);
            track.hum = new WeakReference<>(hum);
            Minecraft.getInstance().getSoundManager().play(hum);
        }
        if (!up && wasUp) {
            play(STOP, lens(be), 1f, 1f);
        }
        // A changed count plays the pattern sound, only when the beam reaches ground.
        if (track.count >= 0 && count != track.count && be.shownReach().grounded()) {
            play(PATTERN, landing(be), 0.8f, 1f);
        }
        // Stored after every comparison, so each edge is seen once.
        track.state = state;
        track.count = count;
    }

    private static void play(SoundEvent event, Vec3 at, float volume, float pitch) {
        Minecraft.getInstance().getSoundManager().play(new SimpleSoundInstance(
            event, SoundSource.BLOCKS, volume, pitch, RandomSource.create(),
            at.x, at.y, at.z
        ));
    }

    /** The lens: the clicks play where the light comes from. */
    private static Vec3 lens(BeamShown be) {
        return be.beamCorner(1f).add(BeamView.lens(be.beamFace()));
    }

    /** The middle of the beam's reach along its face. */
    private static Vec3 landing(BeamShown be) {
        BeamCone.Face face = be.beamFace();
        double d = be.shownReach().middle();
        return lens(be).add(face.dx * d, face.dy * d, face.dz * d);
    }

    /**
     * The beam's looping hum, held on the point of the beam nearest the
     * listener and fading with the beam's state.
     */
    private static final class Hum extends AbstractTickableSoundInstance {
        private final BeamShown be;

        Hum(BeamShown be) {
            super(LOOP, SoundSource.BLOCKS, RandomSource.create());
            this.be = be;
            looping = true;
            delay = 0;
            // Fades in rather than starting at full volume.
            volume = 0f;
            place();
        }

        private void place() {
            Vec3 from = lens(be);
            Vec3 to = landing(be);
            Vec3 ear = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
            Vec3 line = to.subtract(from);
            double len2 = line.lengthSqr();
            // The listener is projected onto the lens–landing segment and clamped to it. From
            // (0,0,0) to (0,-10,0) with the ear at (3,-4,0): 40 / 100 = 0.4, giving (0,-4,0). A
            // near-zero length uses the lens instead of dividing by it.
            double t = len2 < 1e-6 ? 0 : Math.max(0.0, Math.min(1.0, ear.subtract(from).dot(line) / len2));
            Vec3 at = from.add(line.scale(t));
            x = at.x;
            y = at.y;
            z = at.z;
        }

        @Override
        public void tick() {
            // The hum ends at once when its beam is gone or has no level.
            if (be.beamGone() || be.beamLevel() == null) {
                stop();
                return;
            }
            place();
            boolean up = be.shownState() == Beam.State.CHARGING || be.shownState() == Beam.State.ON;
            float target = up ? 1f : 0f;
            // Eases towards the target, faster when fading out.
            volume += (target - volume) * (target < volume ? 0.5f : 0.35f);
            if (!up && volume < 0.01f) {
                stop();
            }
        }

        @Override
        public boolean canStartSilent() {
            // The hum starts at volume 0, and this lets it start anyway.
            return true;
        }
    }
}
