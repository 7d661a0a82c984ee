package org.tensorflow.lite;

import java.nio.ByteBuffer;

/**
 * Stand-in for TensorFlow Lite's Interpreter (the real one needs Android's native library, which
 * this JVM cannot load). Only the members TfliteModelRunner calls. Of the model it only checks the
 * TFLite file identifier "TFL3" at bytes 4..7, as the real one refuses a buffer that is no model;
 * it reports an int input of [1, 64] token ids and a float output of [1, 2], and run() fills the
 * output from the ids it is given: index 1 = the share of non-padding tokens (id != 0) that are
 * known words (id >= 4, the first plain-word id after PAD, UNK, START and NUM), index 0 = the rest.
 * No non-padding token gives [1, 0].
 */
public final class Interpreter implements AutoCloseable {

    private static final int SEQ_LEN = 64;
    private static final int FIRST_WORD_ID = 4;

    public Interpreter(ByteBuffer model, Options options) {
        if (model.capacity() < 8 || model.get(4) != 'T' || model.get(5) != 'F' || model.get(6) != 'L' || model.get(7) != '3') {
            throw new IllegalArgumentException("The model is not a valid Flatbuffer buffer");
        }
    }

    public Tensor getInputTensor(int index) {
        return new Tensor(new int[] {1, SEQ_LEN});
    }

    public Tensor getOutputTensor(int index) {
        return new Tensor(new int[] {1, 2});
    }

    public void run(Object input, Object output) {
        int[] ids = ((int[][]) input)[0];
        float[] out = ((float[][]) output)[0];
        int tokens = 0;
        int words = 0;
        for (int id : ids) {
            if (id != 0) tokens++;
            if (id >= FIRST_WORD_ID) words++;
        }
        out[1] = tokens == 0 ? 0f : (float) words / tokens;
        out[0] = 1f - out[1];
    }

    @Override
    public void close() {
    }

    public static class Options {
        public Options setNumThreads(int numThreads) {
            return this;
        }
    }

    public static final class Tensor {
        private final int[] shape;

        Tensor(int[] shape) {
            this.shape = shape;
        }

        public int[] shape() {
            return shape.clone();
        }
    }
}
