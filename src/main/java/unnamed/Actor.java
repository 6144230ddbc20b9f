package unnamed;

/**
 * One slot of GameEngine's actor or projectile pool. A slot with health 0 is free.
 */
public final class Actor {

    public int x, y, width, height, altitude, frame, health, maxHealth, storedHealth, damage,
            range, targetX, targetY, hurtTimer, counter;
    public byte velX, velY, velZ, thrust, accel, maxSpeed, friction, gravity, frames, frameDelay,
            type, team, direction, directionScale, level, aggression, possessed, canMoveX,
            canMoveY, fireTimer;
    public byte inventory[][];
    public boolean bouncy;

    public Actor(byte type) {
        this.type = type;
    }
} // end of class Actor
