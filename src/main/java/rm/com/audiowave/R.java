package rm.com.audiowave;

public final class R {

    private R() {
    }

    public static final class attr {
        public static final int animateExpansion = 2130903083;
        public static final int chunkHeight = 2130903199;
        public static final int chunkRadius = 2130903200;
        public static final int chunkSpacing = 2130903201;
        public static final int chunkWidth = 2130903202;
        public static final int minChunkHeight = 2130903657;
        public static final int progress = 2130903730;
        public static final int waveColor = 2130903947;

        private attr() {
        }
    }

    public static final class styleable {
        public static final int AudioWaveView_animateExpansion = 0;
        public static final int AudioWaveView_chunkHeight = 1;
        public static final int AudioWaveView_chunkRadius = 2;
        public static final int AudioWaveView_chunkSpacing = 3;
        public static final int AudioWaveView_chunkWidth = 4;
        public static final int AudioWaveView_minChunkHeight = 5;
        public static final int AudioWaveView_progress = 6;
        public static final int AudioWaveView_waveColor = 7;
        public static final int[] AudioWaveView = {2130903083, 2130903199, 2130903200, 2130903201, 2130903202, 2130903657, 2130903730, 2130903947};

        private styleable() {
        }
    }
}
