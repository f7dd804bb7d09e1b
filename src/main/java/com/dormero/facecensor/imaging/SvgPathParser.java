/*
 * Turns an SVG path-data string into an android.graphics.Path in one left-to-right pass.
 * parsePathData reads a command letter, or repeats the previous command when a number follows,
 * takes its numbers from the tokenizer and appends the matching Path call. Along the way it tracks
 * the current point, the start of the current subpath and the last curve control point that S and
 * T reflect. Arcs go to addSvgArc, which converts the endpoint form into an oval and sweep angles
 * for Path.arcTo.
 */
package com.dormero.facecensor.imaging;

import android.graphics.Path;
import android.graphics.RectF;

import static java.lang.Math.abs;
import static java.lang.Math.acos;
import static java.lang.Math.cos;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;
import static java.lang.Math.toRadians;

public class SvgPathParser {


    public static Path parsePathData(String pathData) {
        int n = pathData.length();
        final PathTokenizer tokenizer = new PathTokenizer(pathData);
        tokenizer.skipSeparators();
        Path d = new Path();
        RectF bounds = new RectF();
        float cpx = 0, cpy = 0;
        float subPathStartX = 0, subPathStartY = 0;
        // Holds the last control point of a cubic or quadratic, used to reflect the first control
        // of a following S or T. After any other segment it equals the current point.
        float lastSupCpx = 0, lastSupCpy = 0;
        // previousSegment is the previous segment's command; starting it at 'm' treats a leading
        // segment as following a move.
        char pre, current = 'x', previousSegment = 'm';
        // true when the segment leaves its own control point for a following smooth curve
        boolean keepsControl;
        // The loop ends when the tokenizer's position reaches the string length; each pass handles
        // one segment.
        while (tokenizer.position < n) {
            pre = current;
            char cc = pathData.charAt(tokenizer.position);
            // A number where a command is expected repeats the previous command, except that
            // numbers after a move become line-tos: absolute after M and relative after m.
            if (Character.isDigit(cc) || cc == '.' || cc == '-')
                if (pre == 'M') current = 'L';
                else if (pre == 'm') current = 'l';
                else current = pre;
            else {
                current = cc;
                // Only an explicit command letter is consumed here; a repeated command leaves the
                // position on its first number.
                tokenizer.advance();
            }

            float x1, y1, x2, y2, x, y;
            d.computeBounds(bounds, true);
            keepsControl = false;


            switch (current) {
                case 'a':
                case 'A':

                    float rx = tokenizer.nextFloat();
                    float ry = tokenizer.nextFloat();
                    float theta = tokenizer.nextFloat();
                    // A flag counts as set only when its number truncates to 1.
                    boolean largeArc = (int) tokenizer.nextFloat() == 1;
                    boolean sweep = (int) tokenizer.nextFloat() == 1;
                    x = tokenizer.nextFloat();
                    y = tokenizer.nextFloat();
                    x1 = cpx;
                    y1 = cpy;
                    if (current == 'a') {
                        x = cpx + x;
                        y = cpy + y;
                    }

                    cpx = x;
                    cpy = y;
                    addSvgArc(d, x1, y1, x, y, rx, ry, theta, largeArc, sweep);

                    break;
                case 'c':
                case 'C':
                    x1 = tokenizer.nextFloat();
                    y1 = tokenizer.nextFloat();
                    x2 = tokenizer.nextFloat();
                    y2 = tokenizer.nextFloat();
                    x = tokenizer.nextFloat();
                    y = tokenizer.nextFloat();
                    // For 'c', all three points are offsets from the same starting point, so cpx
                    // and cpy change only after the additions.
                    if (current == 'c') {
                        x1 += cpx;
                        y1 += cpy;
                        x2 += cpx;
                        y2 += cpy;
                        x += cpx;
                        y += cpy;
                    }
                    lastSupCpx = x2;
                    lastSupCpy = y2;
                    d.cubicTo(x1, y1, x2, y2, x, y);
                    cpx = x;
                    cpy = y;
                    keepsControl = true;
                    break;
                case 'h':
                case 'H':
                    x = tokenizer.nextFloat();
                    y = cpy;
                    // For 'h', the path moves relatively, and x then becomes the absolute
                    // coordinate for the current point.
                    if (current == 'h') {
                        d.rLineTo(x, 0);
                        x += cpx;
                    } else d.lineTo(x, y);
                    cpx = x;
                    cpy = y;
                    break;

                case 'l':
                case 'L':
                    x = tokenizer.nextFloat();
                    y = tokenizer.nextFloat();
                    if (current == 'l') {
                        // A zero-length line straight after a move is replaced by a radius-1
                        // circle at that point, and the current point stays put. 'l' tests for a
                        // zero offset and 'L' for an endpoint equal to the current point.
                        if (previousSegment == 'm' || previousSegment == 'M') {
                            if (x == 0f && y == 0f)
                                d.addCircle(cpx + x, cpy + y, 1, Path.Direction.CW);
                            else {
                                d.rLineTo(x, y);
                                cpx += x;
                                cpy += y;
                            }
                        } else {
                            d.rLineTo(x, y);
                            cpx += x;
                            cpy += y;
                        }
                    } else {
                        if (previousSegment == 'm' || previousSegment == 'M') {
                            if (x == cpx && y == cpy)
                                d.addCircle(x, y, 1, Path.Direction.CW);
                            else {
                                d.lineTo(x, y);
                                cpx = x;
                                cpy = y;
                            }
                        } else {
                            d.lineTo(x, y);
                            cpx = x;
                            cpy = y;
                        }
                    }
                    break;
                case 'm':
                    x = tokenizer.nextFloat();
                    y = tokenizer.nextFloat();
                    // The relative move is applied to the path before x and y become absolute. The
                    // new point is also the subpath start that Z returns to.
                    d.rMoveTo(x, y);
                    x += cpx;
                    y += cpy;
                    subPathStartX = cpx = x;
                    subPathStartY = cpy = y;
                    break;
                case 'M':
                    x = tokenizer.nextFloat();
                    y = tokenizer.nextFloat();
                    d.moveTo(x, y);
                    subPathStartX = cpx = x;
                    subPathStartY = cpy = y;
                    break;
                case 'Q':
                case 'q':
                case 'S':
                case 's':
                case 'T':
                case 't':
                case 'v':
                case 'V':
                case 'z':
                case 'Z':
                    switch (current) {
                        case 'Q':
                        case 'q':
                            x1 = tokenizer.nextFloat();
                            y1 = tokenizer.nextFloat();
                            x = tokenizer.nextFloat();
                            y = tokenizer.nextFloat();
                            if (current == 'q') {
                                x += cpx;
                                y += cpy;
                                x1 += cpx;
                                y1 += cpy;
                            }
                            // The quadratic is drawn with its own control point.
                            d.quadTo(x1, y1, x, y);
                            lastSupCpx = x1;
                            lastSupCpy = y1;
                            cpx = x;
                            cpy = y;
                            keepsControl = true;
                            break;
                        case 's':
                        case 'S':
                            // For S, the first pair is the second control point and the second
                            // pair is the endpoint; the first control point is reflected.
                            x1 = tokenizer.nextFloat();
                            y1 = tokenizer.nextFloat();
                            x2 = tokenizer.nextFloat();
                            y2 = tokenizer.nextFloat();
                            if (current == 's') {
                                x1 += cpx;
                                x2 += cpx;
                                y1 += cpy;
                                y2 += cpy;
                            }
                            // Reflects the last control point through the current point, so
                            // current (10, 10) with last control (5, 5) gives (15, 15). After a
                            // non-curve segment the last control equals the current point, so the
                            // reflection is the current point itself.
                            cpx = cpx * 2f - lastSupCpx;
                            cpy = cpy * 2f - lastSupCpy;
                            d.cubicTo(cpx, cpy, x1, y1, x2, y2);
                            lastSupCpx = x1;
                            lastSupCpy = y1;
                            cpx = x2;
                            cpy = y2;
                            keepsControl = true;


                            break;
                        case 't':
                        case 'T':
                            x = tokenizer.nextFloat();
                            y = tokenizer.nextFloat();
                            if (current == 't') {
                                x += cpx;
                                y += cpy;
                            }
                            // The reflected control is stored as the new last control, so each T
                            // in a chain reflects the one before it.
                            lastSupCpx = 2f * cpx - lastSupCpx;
                            lastSupCpy = 2f * cpy - lastSupCpy;
                            d.quadTo(lastSupCpx, lastSupCpy, x, y);
                            cpx = x;
                            cpy = y;
                            keepsControl = true;

                            break;
                        case 'V':
                        case 'v':
                            x = cpx;
                            y = tokenizer.nextFloat();
                            if (current == 'v') {
                                d.rLineTo(0, y);
                                y += cpy;
                            } else d.lineTo(x, y);
                            cpx = x;
                            cpy = y;

                            break;
                        case 'Z':
                        case 'z':
                            // Closing moves the current point and last control back to the subpath
                            // start, so following relative commands start from there.
                            cpx = subPathStartX;
                            cpy = subPathStartY;
                            lastSupCpx = subPathStartX;
                            lastSupCpy = subPathStartY;
                            d.close();
                            break;
                    }
                    break;
                default:
                    // Any other character draws nothing and moves the tokenizer forward one more
                    // character.
                    tokenizer.advance();
                    keepsControl = false;
                    break;
            }

            // Keeps the rule that the last control equals the current point after every segment
            // that sets no control point.
            if (!keepsControl) {
                lastSupCpx = cpx;
                lastSupCpy = cpy;
            }

            tokenizer.skipSeparators();
            previousSegment = current;
        }

        return d;
    }

    // Converts an SVG endpoint arc into a center-parameterized arc and appends it to the path.
    private static void addSvgArc(Path path, double x0, double y0, double x1, double y1, double a, double
            b, double theta, boolean isMoreThanHalf, boolean isPositiveArc) {

        theta = theta % 360;
        theta = toRadians(theta);
        // Compute the half distance between the current and the final point
        double dx2 = (x0 - x1) / 2.0;
        double dy2 = (y0 - y1) / 2.0;
        // Compute (x1, y1)
        double x1_ = cos(theta) * dx2 + sin(theta) * dy2;
        double y1_ = -sin(theta) * dx2 + cos(theta) * dy2;
        // Ensure radii are large enough
        a = abs(a);
        b = abs(b);
        double Prx = a * a;
        double Pry = b * b;
        double Px1_ = x1_ * x1_;
        double Py1_ = y1_ * y1_;
        // check that radii are large enough
        double radiiCheck = Px1_ / Prx + Py1_ / Pry;
        // Radii too small to reach both points are scaled up by one common factor until the
        // ellipse just fits. For example, (0, 0) to (10, 0) with radii 2 gives x1_ = -5 and y1_ =
        // 0, so the check is 25/4 = 6.25 and both radii become 2 × 2.5 = 5.
        if (radiiCheck > 1) {
            a = sqrt(radiiCheck) * a;
            b = sqrt(radiiCheck) * b;
            Prx = a * a;
            Pry = b * b;
        }
        // Compute (cx, cy)
        double radicand = (Prx * Pry - Prx * Py1_ - Pry * Px1_) / (Prx * Py1_ + Pry * Px1_);
        // In that example the radicand is (625 − 0 − 625)/625 = 0, so the centre is the chord
        // midpoint (5, 0). A negative radicand is clamped to 0.
        double
                a_ =
                sqrt(radicand < 0 ? 0 : radicand);
        // The two flags choose which of the two possible centres is used; equal flags flip the
        // sign.
        if (isMoreThanHalf == isPositiveArc) a_ = -a_;

        double cx_ = a * y1_ / b * a_;
        double cy_ = a_ * -(b * x1_ / a);
        double cx = cos(theta) * cx_ - sin(theta) * cy_ + (x0 + x1) / 2.0;
        double cy = sin(theta) * cx_ + cos(theta) * cy_ + (y0 + y1) / 2.0;
        // Compute the angleStart (angle1) and the angleExtent (dangle)
        double ux = (x1_ - cx_) / a, uy = (y1_ - cy_) / b;
        double vx = (-x1_ - cx_) / a, vy = (-y1_ - cy_) / b;
        // The start angle is the direction of the start point from the centre in the ellipse
        // frame, signed by uy. In the example, ux = -1 and uy = 0 give 180°.
        double angleStart = Math.toDegrees(acos(ux / sqrt(ux * ux + uy * uy)));
        if (uy < 0) angleStart = -angleStart;
        double
                temp =
                sqrt((ux * ux + uy * uy) * (vx * vx + vy * vy));
        // The extent is the angle between the start and end vectors, signed by their cross
        // product. The example gives acos(-1) = 180° with a zero cross product, so +180.
        double angleExtent = Math.toDegrees(acos((ux * vx + uy * vy) / temp));
        if (ux * vy - uy * vx < 0) angleExtent = -angleExtent;

        // The sweep flag fixes the direction: a false flag needs a negative extent and a true flag
        // a positive one, so the example becomes -180 when the flag is false.
        if (!isPositiveArc && angleExtent > 0) angleExtent -= 360f;
        else if (isPositiveArc && angleExtent < 0) angleExtent += 360f;
        angleExtent %= 360f;
        angleStart %= 360f;
        // Oval bounds come from the center and radii; arcTo takes its angles in degrees and joins
        // the arc to the current subpath.
        RectF rect =
                new RectF((float) (cx - a), (float) (cy - b), (float) (cx + a), (float) (
                        cy + b));
        path.arcTo(rect, (float) angleStart, (float) angleExtent);
    }
}
