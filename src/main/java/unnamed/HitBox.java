package unnamed;

/**
 * A box for collision tests: x at its horizontal centre, y at its bottom.
 */
public final class HitBox {

    public int x, y, width, height;
} // end of class HitBox
