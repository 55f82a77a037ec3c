/*
 * Moves a key-driven piece of a PinballTable between two stored poses and strikes the ball when a
 * key edge sweeps over it. The constructor copies the rest pose from the table's segment and
 * object arrays into points[0..9] and reads the raised pose into points[10..19]. writeBack copies
 * either pose back into the table. collide switches pose on the press or release edge of the
 * direction mask and, if the ball lies in the swept wedge, rewrites the table's ball delta, origin
 * and hit indices.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Limb {
    public PinballTable table;
    /**
     * Four table segment indices for the moving points, then an objectData index; entry 3 is
     * always entry 2 plus one.
     */
    public int[] segIndex = new int[5];
    /**
     * Ten x,y pairs in 20-bit fixed point: pairs 0-4 are the rest pose (four segments, then the
     * object) and pairs 5-9 are the raised pose.
     */
    public long[] points = new long[20];
    public long radius;
    /**
     * Key mask for GameCanvas: 1026 is 0x400|0x2 (the KEY_NUM1 bit plus LEFT), and 4100 is
     * 0x1000|0x4 (the KEY_NUM3 bit plus RIGHT).
     */
    public int direction;

    public Limb(DataInputStream stream, PinballTable owner) throws IOException {
        table = owner;
        segIndex[0] = stream.readInt();
        segIndex[1] = stream.readInt();
        segIndex[2] = stream.readInt();
        segIndex[3] = segIndex[2] + 1;
        segIndex[4] = stream.readInt();

        for (int i = 0; i < 8; i += 2) {
            int seg = segIndex[i >> 1];
            points[i] = table.segmentXs[seg];
            points[i + 1] = table.segmentYs[seg];
        }
        int objIdx = segIndex[4];
        points[8] = table.objectData[objIdx];
        points[9] = table.objectData[objIdx + 1];

        for (int i = 10; i < 18; i++) {
            points[i] = (long) stream.readInt() << 20;
        }

        points[18] = (long) stream.readInt() << 20;
        points[19] = (long) stream.readInt() << 20;
        radius = stream.readInt();
        direction = stream.readBoolean() ? 1026 : 4100;
        writeBack(false, true);
    }

    public final boolean collide(Graphics g, long speed) {
        if (table.gameOver) {
            writeBack(false, true);
            return false;
        }

        // Only edges change the pose: a press writes the raised pose and a release writes the rest
        // pose, while other frames keep the last one.
        writeBack(GameCanvas.wasPressed(direction), GameCanvas.wasReleased(direction));

        boolean reversed = GameCanvas.wasReleased(direction);
        if (!GameCanvas.wasPressed(direction) && !reversed) {
            return false;
        }

        long ax;
        long ay;
        long bx;
        long by;
        long cx;
        long cy;
        // a is the pivot, b is where the moving tip was before this edge and c is where it is now,
        // so the sweep runs from ab to ac.
        if (reversed) {
            ax = points[6];
            ay = points[7];
            bx = points[14];
            by = points[15];
            cx = points[4];
            cy = points[5];
        } else {
            ax = points[10];
            ay = points[11];
            bx = points[2];
            by = points[3];
            cx = points[12];
            cy = points[13];
        }

        long px = table.ballPosX;
        long py = table.ballPosY;
        long abx = bx - ax;
        long aby = by - ay;
        long acx = cx - ax;
        long acy = cy - ay;
        long apx = px - ax;
        long apy = py - ay;

        if (table.debugDraw) {
            // 104857600 is 100<<20, so the ball's velocity is drawn 100 units to the right of the
            // ball.
            table.drawDebugSegment(g, table.ballPosX + 104857600L, table.ballPosY, table.ballPosX + 104857600L + table.ballDeltaX, table.ballPosY + table.ballDeltaY, 0xff0000);
            table.drawDebugSegment(g, ax, ay, bx, by, 0xff0000);
            table.drawDebugSegment(g, ax, ay, cx, cy, 0xff0000);
            table.drawDebugCircle(g, ax, ay, radius, 0x800000);
            for (int p = 0; p < points.length; p += 2) {
                int sx = table.toScreen(points[p]) + table.shakeX;
                int sy = table.toScreen(points[p + 1]) + table.cameraY;
                g.setColor(0x00ff00);
                g.fillRect(sx - 1, sy - 1, 3, 3);
                g.drawString("" + p, sx, sy, Graphics.LEFT | Graphics.BOTTOM);
            }
        }

        // Both sides are squared lengths at 2^20 scale: for radius 10 and a ball 5 units away,
        // 25<<20 is below 100<<20, so the ball is in reach.
        if (((apx * apx + apy * apy) >> 20) < ((radius * radius) << 20)) {
            long crossA;
            long crossB;
            // The two sign tests place the ball between ab and ac, and which sign means which side
            // flips with b's side of a and with the sweep direction.
            if (bx > ax ^ reversed) {
                crossA = (-acy * apx + acx * apy) >> 20;
                crossB = (-aby * apx + abx * apy) >> 20;
            } else {
                crossA = (acy * apx + (-acx) * apy) >> 20;
                crossB = (aby * apx + (-abx) * apy) >> 20;
            }
            if (crossA >= 0L && crossB <= 0L) {
                table.drawDebugSegment(g, ax, ay, px, py, 0xff00ff);
                // Shifting by 10 brings the root of a 2^20-scaled square back to 20-bit fixed
                // point; the guard stops a ball on the pivot from dividing by zero.
                long len = GameUtils.sqrt((apx * apx + apy * apy) >> 20) << 10;
                if (len == 0L) {
                    len = 1L;
                }
                long ux = (apx << 20) / len;
                long uy = (apy << 20) / len;
                long dot = (ux * acx + uy * acy) >> 20;
                long projX = (ux * dot) >> 20;
                long projY = (uy * dot) >> 20;
                table.drawDebugSegment(g, cx, cy, ax + projX, ay + projY, 0xffff00);
                if (dot == 0L) {
                    dot = 1L;
                }
                long hx = ((ax + projX - cx << 20) / dot * len) >> 20;
                long hy = ((ay + projY - cy << 20) / dot * len) >> 20;
                table.drawDebugSegment(g, px, py, px - hx, py - hy, 0xffffff);
                // The impulse grows with the ball's distance from the pivot relative to radius and
                // is applied along (-uy, ux), perpendicular to pivot-to-ball.
                long impulse = ((PinballTable.nudgeStrength * speed * len) >> 20) / radius;
                long ix = (-uy * impulse) >> 20;
                long iy = (ux * impulse) >> 20;
                if (direction == 4100 ^ reversed) {
                    ix = -ix;
                    iy = -iy;
                }

                table.drawDebugSegment(g, px, py, px - ix, py - iy, 0x0000ff);
                // Only a ball moving against -h gets its delta rebuilt from the reflected point
                // minus the impulse; otherwise the impulse is just subtracted.
                if ((-hx * table.ballDeltaX + -hy * table.ballDeltaY) < 0L) {
                    table.drawReflection(g, px, py, px + table.ballDeltaX, py + table.ballDeltaY, apx, apy);
                    table.drawDebugSegment(g, px + table.ballDeltaX, py + table.ballDeltaY, table.reflectX, table.reflectY, 0x00ffff);
                    table.drawDebugSegment(g, px, py, table.reflectX, table.reflectY, 0x8080ff);
                    table.ballDeltaX = table.reflectX - px - ix;
                    table.ballDeltaY = table.reflectY - py - iy;
                } else {
                    table.ballDeltaX = table.ballDeltaX - ix;
                    table.ballDeltaY = table.ballDeltaY - iy;
                }

                table.ballOriginX = px - hx;
                table.ballOriginY = py - hy;
                table.drawDebugSegment(g, table.ballOriginX, table.ballOriginY, table.ballOriginX + table.ballDeltaX, table.ballOriginY + table.ballDeltaY, 0x00ff00);
                table.lastSegmentIndex = segIndex[reversed ? 2 : 0] & 65534;
                table.excludedIndex = segIndex[4];
                return true;
            }
        }
        return false;
    }

    public final void writeBack(boolean up, boolean down) {
        // If both flags are set, the raised pose wins; with neither set, the table is left
        // unchanged.
        if (!up && !down) {
            return;
        }

        int src = up ? 10 : 0;
        int perSide = 4;
        int d = 0;
        while (perSide-- > 0) {
            int seg = segIndex[d++];
            table.segmentXs[seg] = points[src++];
            table.segmentYs[seg] = points[src++];
        }
        // After the loop d is 4, so this reads the object index from segIndex[4].
        d = segIndex[d++];
        table.objectData[d] = points[src++];
        table.objectData[d + 1] = points[src++];
    }

    public final void reset() {
        // Exactly one argument is true, so the pose always matches whether the key is held.
        writeBack(GameCanvas.isHeld(direction), !GameCanvas.isHeld(direction));
    }
}
