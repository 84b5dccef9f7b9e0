/*
 * Performs integer arithmetic on packed ARGB colors and builds a tiled noise shader. darken,
 * lighten and blend pass each channel through mixChannel, which moves a start channel toward an
 * end channel by a level out of 256 and clamps the result to 0..255. createNoiseShader uses blend
 * to color random speckles over a base color.
 */
package app.color;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Color;
import android.graphics.Shader;

import java.util.Random;

import app.core.ResourceValue;

public final class ColorUtils {
    /**
     * Clamps alpha to 0..1, then scales the color's existing alpha rather than replacing it. For
     * alpha 0.5 on an opaque color, (127 * 255) >> 8 gives 126.
     */
    public static int withAlpha (int color, float alpha) {
        if (alpha > 1.0f) {
            alpha = 1.0f;
        }
        if (alpha < 0.0f) {
            alpha = 0.0f;
        }
        return Color.argb (((int) (alpha * 255.0f) * Color.alpha (color)) >> 8,
                Color.red (color), Color.green (color), Color.blue (color));
    }

    public static int darken (int aColor, int aLevel) {
        return Color.argb (Color.alpha (aColor),
                mixChannel (Color.red (aColor), 0, aLevel),
                mixChannel (Color.green (aColor), 0, aLevel),
                mixChannel (Color.blue (aColor), 0, aLevel));
    }

    /**
     * A ratio of 0 returns color1, and larger ratios approach color2, reaching it at 256.
     */
    public static int blend (int color1, int color2, int ratio) {
        return Color.argb (
                mixChannel (Color.alpha (color1), Color.alpha (color2), ratio),
                mixChannel (Color.red (color1), Color.red (color2), ratio),
                mixChannel (Color.green (color1), Color.green (color2), ratio),
                mixChannel (Color.blue (color1), Color.blue (color2), ratio));
    }

    public static ResourceValue createNoiseShader (int width, int height, int tintColor, int baseColor, float pctFilled) {
        if (pctFilled > 0.99f) pctFilled = 0.99f;
        if (pctFilled < 0.0f) pctFilled = 0.0f;
        // A fixed nonzero seed gives the same speckle pattern on every call with equal arguments.
        long seed = 1988272677;

        Bitmap noisemap = Bitmap.createBitmap (width, height, Bitmap.Config.ARGB_8888);
        noisemap.eraseColor (baseColor);

        Random rand = new Random ();
        if (seed == 0) {
            seed = System.currentTimeMillis ();
        }
        rand.setSeed (seed);

        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                float noise = rand.nextFloat ();
                // Each pixel draws one float, and a second one only when it is speckled, so
                // pctFilled also shifts the pattern of later pixels.
                if (noise < pctFilled) {
                    // Ranges 0..254, so speckles run from pure tint toward nearly the base color.
                    int blendAmount = (int) (255 * rand.nextFloat ());
                    int blendedColor = blend (tintColor, baseColor, blendAmount);
                    noisemap.setPixel (x, y, blendedColor);
                }
            }
        }
        BitmapShader shader = new BitmapShader (noisemap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        return new ResourceValue (shader);
    }

    public static int lighten (int aColor, int aLevel) {
        return Color.argb (Color.alpha (aColor),
                mixChannel (Color.red (aColor), 255, aLevel),
                mixChannel (Color.green (aColor), 255, aLevel),
                mixChannel (Color.blue (aColor), 255, aLevel));
    }

    private static final int mixChannel (int aStartChannel, int aEndChannel, int aLevel) {
        // The arithmetic shift floors. Darkening 100 by level 128 gives -12800 >> 8 = -50, so the
        // result is 50; lightening 100 by 128 gives 100 + 77 = 177.
        int diff = (aLevel * (aEndChannel - aStartChannel)) >> 8;
        int i = (diff + aStartChannel) > 255 ? 255 : (diff + aStartChannel);
        i = (i < 0) ? 0 : i;
        return i;
    }
}
