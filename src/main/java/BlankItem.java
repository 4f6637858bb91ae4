/**
 * A Creature with type 99 whose act, die, interaction and touch handlers do nothing.
 */
public final class BlankItem extends Creature {
    public BlankItem() {
        this.type = 99;
    }

    public final void act(final int delta) {
    }

    public final void die() {
    }

    public final void triggerInteraction() {
    }

    public final void onTouchedBy(final Creature creature) {
    }
}
