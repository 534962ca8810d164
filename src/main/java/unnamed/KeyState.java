/*
 * Buffers key input between event callbacks and a once-per-frame poll. pressKey and releaseKey
 * update a running bitmask and queue a snapshot of it in a small ring buffer. update takes one
 * snapshot per frame, or reuses the running mask when the queue is empty, and derives the held and
 * newly pressed bits that the query methods read. toGameAction turns device key codes into
 * single-bit flags, or -1 when a code is unmapped.
 */
package unnamed;

import dream.GameState;

/**
 * 手机按键状态缓冲。轮询按键用 {@link #update()}。
 */
public final class KeyState {

    /** 当前帧可见的按键状态。 */
    private int currentKeys;
    /** 相对上一帧新按下的按键。 */
    private int pressedKeys;

    /** 4 帧内再次按下同一键时记录的按键。 */
    private int repeatKeys;

    /** 上一次新按下、等待连按判定的按键。 */
    private int lastPressedKeys;
    /** 异步写入但还未进入轮询队列的按键状态。 */
    private int pendingKeys;

    /** 距上次新按下经过的帧数。 */
    private int holdFrames;

    /** 按键队列容量。 */
    private byte queueSize = 4;

    /** 待轮询的按键状态队列。 */
    private int[] queue = new int[queueSize];
    /** 下一个入队位置。 */
    private int queueTail;

    /** 下一个出队位置。 */
    private int queueHead;

    /** 部分设备左软键状态码。 */
    private static final int[] LEFT_SOFT_CODES = new int[]{21, -21};

    /** 部分设备右软键状态码。 */
    private static final int[] RIGHT_SOFT_CODES = new int[]{22, -22};

    /**
     * 判断某些键是否处于按住状态。
     */
    public final boolean isKeyDown(int keyMask) {
        return (currentKeys & keyMask) != 0;
    }


    /**
     * 判断某些键是否在本帧新按下。
     */
    public final boolean isPressed(int keyMask) {
        // A key held across frames reports true only in the first frame, because update keeps only
        // bits that were clear in the previous state.
        return (pressedKeys & keyMask) != 0;
    }

    /**
     * 是否有按键在 update 中记录为"新按下"。
     */
    public final boolean hasPressedKeys() {
        return pressedKeys != 0;
    }

    /**
     * 清空所有按键状态和队列。
     */
    public final void reset() {
        currentKeys = 0;
        pressedKeys = 0;
        repeatKeys = 0;
        lastPressedKeys = 0;
        holdFrames = 0;
        pendingKeys = 0;

        // Zeroing the slots and setting head equal to tail empties the queue, so the next update
        // falls back to pendingKeys, which is now 0.
        for (int i = 0; i < queue.length; i++) {
            queue[i] = 0;
        }
        queueHead = queueTail = 0;
    }

    /**
     * 按键状态轮询。每帧调用一次：根据队列最新值判断哪些是"新按下"、
     * 哪些仍然在按（持续按住的键视为 pressed 但不算 newly pressed）。
     */
    public final void update() {
        int newKeys;
        if (queueTail == queueHead) {
            // 没有新输入，沿用上一次记录
            newKeys = pendingKeys;
        } else {
            // Only one snapshot is consumed per frame, so a press and a release queued within the
            // same frame still give one frame with the key down and then one with it up.
            newKeys = queue[queueHead];
            queueHead = (queueHead + 1) % queue.length;
        }
        // pressedKeys 只包含本帧新出现的位：~currentKeys & newKeys
        pressedKeys = (~currentKeys) & newKeys;
        currentKeys = newKeys;

        // holdFrames counts updates since the press that began the current sequence, and only the
        // else branch below resets it.
        holdFrames++;

        if (pressedKeys != 0) {
            // 4 帧内再次按下同一个键：记为 repeatKeys
            if (lastPressedKeys != 0 && holdFrames < 4
                    && lastPressedKeys == pressedKeys) {
                // Example: a first press sets holdFrames to 0, and the next three updates raise it
                // to 1, 2 and 3. The same mask pressed on any of those updates counts as a repeat,
                // while a press at holdFrames 4 starts a new sequence. Clearing lastPressedKeys
                // stops a third press from chaining onto the second.
                repeatKeys = pressedKeys;
                lastPressedKeys = 0;
            } else {
                holdFrames = 0;
                repeatKeys = 0;
                lastPressedKeys = pressedKeys;
            }
        } else if (repeatKeys != 0) {
            repeatKeys = 0;
        }
    }

    /**
     * 记录按下的键并入队。
     */
    public final void pressKey(int keyFlag) {
        // Each queue entry is the full current state, not a single change, so a snapshot dropped
        // by enqueue is still reached through pendingKeys once the queue drains.
        pendingKeys |= keyFlag;
        enqueue(pendingKeys);
    }

    /**
     * 记录松开的键并入队。
     */
    public final void releaseKey(int keyFlag) {
        pendingKeys &= ~keyFlag;
        enqueue(pendingKeys);
    }

    /**
     * 入队，队列满时丢弃新事件。
     */
    private final boolean enqueue(int keyFlag) {
        // One slot is always left free so that head equal to tail means empty, which lets the
        // four-slot array hold at most three snapshots.
        if ((queueTail + 1) % queue.length == queueHead) {
            return false;
        }
        queue[queueTail] = keyFlag;
        queueTail = (queueTail + 1) % queue.length;
        return true;
    }

    public static int toGameAction(int keyCode) {
        for (int i = 0; i < LEFT_SOFT_CODES.length; i++) {
            if (keyCode == LEFT_SOFT_CODES[i]) {
                return 4096;
            }
        }

        for (int i = 0; i < RIGHT_SOFT_CODES.length; i++) {
            if (keyCode == RIGHT_SOFT_CODES[i]) {
                return 8192;
            }
        }
        if (keyCode == -6) {
            return 4096;
        }
        if (keyCode == -7) {
            return 8192;
        }
        if (keyCode == '0') {
            return 1;
        }
        if (keyCode == '1') {
            return 2;
        }
        if (keyCode == '3') {
            return 8;
        }
        if (keyCode == '5') {
            // The '5' key yields a different flag while GameState.menuOpen is set or
            // GameState.sceneId is 40, whereas -5 always yields 32.
            if ((GameState.menuOpen) || (GameState.sceneId == 40)) {
                return 262144;
            }
            return 32;
        }
        if (keyCode == -5) {
            return 32;
        }
        if (keyCode == '7') {
            return 128;
        }
        if (keyCode == '9') {
            return 512;
        }
        if (keyCode == '2') {
            return 16384;
        }
        if (keyCode == '4') {
            return 32768;
        }
        if (keyCode == '6') {
            return 65536;
        }
        if (keyCode == '8') {
            return 131072;
        }
        if (keyCode == '*') {
            return 1024;
        }
        if (keyCode == '#') {
            return 2048;
        }
        if (keyCode == -1) {
            return 4;
        }
        if (keyCode == -2) {
            return 256;
        }
        if (keyCode == -3) {
            return 16;
        }
        if (keyCode == -4) {
            return 64;
        }
        return -1;
    }
}
