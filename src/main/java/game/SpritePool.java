package game;

/**
 * Fixed set of sprites. head lists the ones handed out; the free ones wait on a stack. release
 * unlinks a sprite without touching its next link, so a walk along head may release as it goes.
 */
public final class SpritePool {
    public Entity head;
    private final Sprite[] free;
    private int freeCount;

    public SpritePool(Sprite[] sprites) {
        free = new Sprite[sprites.length];
        for (int i = 0; i < sprites.length; i++) {
            // All sprites start free; obtain pops from the end, so the array's last sprite goes
            // out first.
            free[freeCount++] = sprites[i];
        }
    }

    /**
     * Returns null when every sprite is in use.
     */
    public final Sprite obtain() {
        if (freeCount == 0) {
            return null;
        }
        Sprite sprite = free[--freeCount];
        // New sprites go on the front of head, so a walk already past the front never meets them.
        sprite.next = head;
        head = sprite;
        return sprite;
    }

    public final void release(Sprite sprite) {
        if (head == sprite) {
            head = sprite.next;
        } else {
            Entity entity = head;
            while (entity != null && entity.next != sprite) {
                entity = entity.next;
            }
            // A sprite not on the list leaves the pool unchanged, so a second release cannot put
            // it on the stack twice.
            if (entity == null) {
                return;
            }
            entity.next = sprite.next;
        }
        sprite.active = false;
        free[freeCount++] = sprite;
    }
}
