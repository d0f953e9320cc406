// Part of the stand-in for the game.
package net.minecraft.client;

public interface DeltaTracker {
    DeltaTracker ZERO = new DefaultValue(0.0F);
    DeltaTracker ONE = new DefaultValue(1.0F);

    float getGameTimeDeltaTicks();

    float getGameTimeDeltaPartialTick(boolean runsNormally);

    float getRealtimeDeltaTicks();

    record DefaultValue(float value) implements DeltaTracker {
        @Override
        public float getGameTimeDeltaTicks() {
            return value;
        }

        @Override
        public float getGameTimeDeltaPartialTick(boolean runsNormally) {
            return value;
        }

        @Override
        public float getRealtimeDeltaTicks() {
            return value;
        }
    }

    class Timer implements DeltaTracker {
        private float deltaTicks;
        private float partialTick;
        private float pausedPartialTick;
        private boolean paused;

        /**
         * Takes the tick delta as given. The game's timer works it out from elapsed milliseconds
         * and the tick rate, and keeps real time apart from game time.
         */
        public void advance(float ticks) {
            deltaTicks = ticks;
            partialTick = (partialTick + ticks) % 1.0F;
        }

        public void setPartialTick(float partialTick) {
            this.partialTick = partialTick;
        }

        public void updatePauseState(boolean paused) {
            if (paused && !this.paused) pausedPartialTick = partialTick;
            this.paused = paused;
        }

        @Override
        public float getGameTimeDeltaTicks() {
            return deltaTicks;
        }

        @Override
        public float getGameTimeDeltaPartialTick(boolean runsNormally) {
            return !runsNormally && paused ? pausedPartialTick : partialTick;
        }

        @Override
        public float getRealtimeDeltaTicks() {
            return deltaTicks;
        }
    }
}
