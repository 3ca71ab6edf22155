/*
 * Static helpers that read, change and write back a TransformableContent's 3x3 matrix to pan it,
 * zoom it, keep it inside its boundary, fit it to a mode or build an animation toward a fitted
 * pose. Most helpers fetch the current matrix with getContentMatrix, change it in place and hand
 * it back with setContentMatrix; zoomAndPanTo builds a fresh one instead. getTransformedRegion
 * maps the content-size rectangle through that matrix and is the basis for the boundary and fit
 * checks. Every method works in the static scratch objects below rather than allocating, so those
 * hold only the last call's values and calls must not overlap across threads.
 */
package com.bridanix.Bridanix_Camera_Viewer.utils;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import com.bridanix.Bridanix_Camera_Viewer.LiveView.TransformableContent;

import java.util.Arrays;

public class ContentTransformUtils {


    private static final boolean VERBOSE = false;
    /**
     * Scratch Matrix shared by every helper; each call overwrites its contents.
     */
    private static final Matrix sTmpMatrix = new Matrix();
    /**
     * Nine entries because Matrix.getValues and setValues use a 3x3 array, indexed here with
     * Matrix.MTRANS_X and MTRANS_Y.
     */
    private static final float[] sTmpFloats = new float[9];
    /**
     * Scratch rectangles for the content's on-screen bounds and its untransformed size, used by
     * the boundary and fit code.
     */
    private static final RectF sTransformedRegion = new RectF();
    private static final RectF sOriginRegion = new RectF();
    private static final String TAG = null;

    /**
     * Writes into dst the axis-aligned bounds of the content rectangle after the current matrix:
     * with scale 2 and translation (10, 0), a size rectangle of (0, 0, 100, 50) comes out as left
     * 10, right 210, top 0, bottom 100.
     */
    public static void getTransformedRegion(TransformableContent content, RectF dst) {
        content.getContentSize(dst);
        content.getContentMatrix(sTmpMatrix);
        sTmpMatrix.mapRect(dst);
    }

    /**
     * Applies the shift after the existing transform, so dx and dy are screen pixels whatever the
     * current zoom.
     */
    public static void panBy(TransformableContent content, float dx, float dy) {
        content.getContentMatrix(sTmpMatrix);
        sTmpMatrix.postTranslate(dx, dy);
        content.setContentMatrix(sTmpMatrix);
    }

    /**
     * set the content's translation to x, y keeping its scale
     * 
     * @param content
     * @param x
     * @param y
     */
    public static void panTo(TransformableContent content, float x, float y) {
        content.getContentMatrix(sTmpMatrix);
        sTmpMatrix.getValues(sTmpFloats);
        // Only the translation entries are replaced and scale and skew stay, so the content's (0,
        // 0) point lands at (x, y).
        sTmpFloats[Matrix.MTRANS_X] = x;
        sTmpFloats[Matrix.MTRANS_Y] = y;
        sTmpMatrix.setValues(sTmpFloats);
        content.setContentMatrix(sTmpMatrix);
    }

    /**
     * zoom by a factor
     * 
     * @param content
     * @param factor
     * @param pivotX
     * @param pivotY
     */
    public static void zoomBy(TransformableContent content, float factor, float pivotX, float pivotY) {
        content.getContentMatrix(sTmpMatrix);
        // postScale about the pivot keeps the screen point (pivotX, pivotY) fixed: factor 2 with
        // pivot (100, 100) sends screen point (150, 100) to (200, 100).
        sTmpMatrix.postScale(factor, factor, pivotX, pivotY);
        content.setContentMatrix(sTmpMatrix);
        Log.d("Gesture", "sTmpMatrix = " + sTmpMatrix + " scale = " + factor + " pivotX = " + pivotX + " pivotY = "
                + pivotY);
    }

    /**
     * zoom to a factor and put the content to a location
     * 
     * @param content
     * @param factor
     * @param x
     * @param y
     */
    public static void zoomAndPanTo(TransformableContent content, float factor, float x, float y) {
        // Starts from identity, so any earlier pan or zoom is discarded; scaling then translating
        // maps content point (u, v) to (u*factor + x, v*factor + y), e.g. factor 2 and x 10 send u
        // = 5 to 20.
        sTmpMatrix.reset();
        sTmpMatrix.postScale(factor, factor);
        sTmpMatrix.postTranslate(x, y);
        content.setContentMatrix(sTmpMatrix);
    }

    /**
     * zoom to a factor with top-left as pivot point
     * 
     * @param content
     * @param factor
     */
    public static void zoomTo(TransformableContent content, float factor) {
        content.getContentMatrix(sTmpMatrix);
        // setScale replaces the whole matrix with a scale about (0, 0), so the earlier translation
        // is dropped along with the old scale.
        sTmpMatrix.setScale(factor, factor);
        content.setContentMatrix(sTmpMatrix);
    }

    /**
     * zoom to a factor with px, py as pivot point.
     * 
     * @param content
     * @param factor
     * @param px
     * @param py
     */
    public static void zoomTo(TransformableContent content, float factor, float px, float py) {
        content.getContentMatrix(sTmpMatrix);
        // Replaces the matrix with a scale about (px, py), giving a translation of px*(1 -
        // factor): factor 2 with px 100 maps content x 0 to -100 and keeps x 100 at 100.
        sTmpMatrix.setScale(factor, factor, px, py);
        content.setContentMatrix(sTmpMatrix);
    }

    /**
     * Pans by (dx, dy) but clamps each axis so no edge is pulled inside a boundary running from 0
     * to the boundary size; an axis on which the content is smaller than the boundary does not
     * move.
     */
    public static void panWithBoundary(TransformableContent content, float dx, float dy) {
        RectF region = sTransformedRegion;
        getTransformedRegion(content, region);

        float tdx = 0;
        float tdy = 0;
        float contentWidth = region.width();
        float contentHeight = region.height();
        float viewWidth = content.getBoundaryWidth();
        float viewHeight = content.getBoundaryHeight();

        // A positive dx applies only while the left edge is off-screen to the left, and it stops
        // at 0: left -30 with dx 50 gives tdx 30. A negative dx mirrors this on the right edge:
        // right 500, width 400 and dx -150 give tdx -100.
        if (contentWidth >= viewWidth) {
            if (dx > 0 && region.left < 0) {
                tdx = dx;
                if (region.left + tdx > 0) {
                    tdx = -region.left;
                }
            } else if (dx < 0 && region.right > viewWidth) {
                tdx = dx;
                if (region.right + tdx < viewWidth) {
                    tdx = viewWidth - region.right;
                }
            }
        }
        // Same clamping vertically, with top checked against 0 and bottom against the boundary
        // height.
        if (contentHeight >= viewHeight) {
            if (dy > 0 && region.top < 0) {
                tdy = dy;
                if (region.top + tdy > 0) {
                    tdy = -region.top;
                }
            } else if (dy < 0 && region.bottom > viewHeight) {
                tdy = dy;
                if (region.bottom + tdy < viewHeight) {
                    tdy = viewHeight - region.bottom;
                }
            }
        }
        // A fully clamped request still calls panBy with zeros, which writes the unchanged matrix
        // back.
        panBy(content, tdx, tdy);
    }

    /**
     * Works out a fitted pose for the current zoom and either applies it at once (duration <= 0)
     * or returns an AnimationSet moving toward it; returns null when the boundary or content size
     * is not positive, when no change is planned, and after an immediate apply.
     */
    public static Animation createFitBoundaryAnimation(TransformableContent content, long duration) {
        AnimationSet as = null;
        int vw = content.getBoundaryWidth();
        int vh = content.getBoundaryHeight();
        if (vw <= 0 || vh <= 0) {
            return as;
        }
        RectF transformedRegion = sTransformedRegion;
        RectF originRegion = sOriginRegion;
        getTransformedRegion(content, transformedRegion);
        content.getContentSize(originRegion);
        // Sizes are truncated to whole pixels; the check below treats a difference of up to 1
        // pixel as already matching.
        int widthContent = (int) originRegion.width();
        int heightContent = (int) originRegion.height();
        int widthTransform = (int) transformedRegion.width();
        int heightTransform = (int) transformedRegion.height();
        if (widthContent <= 0 || heightContent <= 0) {
            return as;
        }

        // Scale is taken from the width ratio alone; a 400-wide content drawn 600 wide gives 1.5.
        float currentScale = transformedRegion.width() / widthContent;
        float targetScale = 1.0f;
        float midx = 0;
        float midy = 0;
        boolean afterTranslate = false;
        boolean afterScale = false;
        // After sorting, rate[0] is the scale that fits the whole content inside the boundary and
        // rate[1] the scale that fills it, cropping the other axis: a boundary of 800x600 with
        // content 400x400 gives {1.5, 2}.
        float[] rate = {
                vw / originRegion.width(), vh / originRegion.height()
        };
        Arrays.sort(rate);

        // The width and the height must both be more than 1 pixel off; if either already matches,
        // nothing is planned.
        if (Math.abs(vw - widthTransform) > 1 && Math.abs(vh - heightTransform) > 1) { // Not
                                                                                       // in
                                                                                       // boundary
                                                                                       // already
            if (currentScale <= rate[0]) {
                // At or below fit-inside the target is fit-inside, centred: in the example above,
                // current scale 1 gives target 1.5, midx (800 - 600) / 2 = 100 and midy 0. Between
                // the two rates the target is the fill scale; above the fill scale nothing is
                // planned.
                targetScale = rate[0];
                midx = (vw - widthContent * targetScale) / 2;
                midy = (vh - heightContent * targetScale) / 2;
                afterScale = true;
                afterTranslate = true;
            } else if (currentScale < rate[1]) {
                targetScale = rate[1];
                midx = (vw - widthContent * targetScale) / 2;
                midy = (vh - heightContent * targetScale) / 2;
                afterScale = true;
                afterTranslate = true;
            }
        }
        // With no duration the pose is set directly and null is returned.
        if (duration <= 0) {
            if (targetScale != 1.0f) {
                if (afterScale && afterTranslate) {
                    zoomAndPanTo(content, targetScale, midx, midy);
                } else if (afterTranslate) {
                    panTo(content, midx, midy);
                } else if (afterScale) {
                    zoomTo(content, targetScale);
                }
            }
        } else {
            if (afterScale) {
                if (as == null)
                    as = new AnimationSet(true);
                // Scales from currentScale to targetScale about (0, 0), the default pivot of this
                // constructor.
                ScaleAnimation sAnim = new ScaleAnimation(currentScale, targetScale, currentScale, targetScale);
                sAnim.setDuration(duration);
                as.addAnimation(sAnim);
            }

            if (afterTranslate) {
                if (as == null)
                    as = new AnimationSet(true);
                // Moves from the content's current top-left to the centred target in absolute
                // pixels; initialize receives the content size as the object size and the boundary
                // size as the parent size.
                TranslateAnimation tAnim = new TranslateAnimation(transformedRegion.left, midx, transformedRegion.top, midy);
                tAnim.initialize(widthContent, heightContent, vw, vh);
                tAnim.setDuration(duration);
                as.addAnimation(tAnim);
            }
        }

        return as;
    }

    /**
     * scale with a mode(here as follow):
     * 
     * AUTO FIT_HEIGHT FIT_WIDTH FIT_SCREEN_CROP
     * 
     * @param content
     * @param scale
     */
    public static void scale(TransformableContent content, int scale) {

        // Fits the content to the boundary by mode and centres it, replacing any current pan or
        // zoom through zoomAndPanTo.
        content.getContentSize(sOriginRegion);
        float contentW = sOriginRegion.width();
        float contentH = sOriginRegion.height();
        float vw = content.getBoundaryWidth();
        float vh = content.getBoundaryHeight();
        float rateH = vh / contentH;
        float rateW = vw / contentW;
        float rate;

        // FIT_SCREEN_CROP takes the larger rate, so the content covers the boundary and overflows
        // one axis; AUTO, FIT_SCREEN_INSIDE and any unknown code take the smaller rate, so all of
        // it shows.
        switch (scale) {
            case Scale.FIT_HEIGHT:
                rate = rateH;
                break;

            case Scale.FIT_WIDTH:
                rate = rateW;
                break;

            case Scale.FIT_SCREEN_CROP:
                rate = Math.max(rateW, rateH);
                break;

            default:
                rate = Math.min(rateW, rateH);
                break;
        }
        // Centring offsets, negative on an overflowing axis: boundary 800x600, content 400x400 and
        // FIT_SCREEN_CROP give rate 2, px 0 and py (600 - 800) / 2 = -100. A zero content width or
        // height makes the rate infinite or NaN.
        float px = (vw - contentW * rate) / 2;
        float py = (vh - contentH * rate) / 2;

        zoomAndPanTo(content, rate, px, py);
    }

}
