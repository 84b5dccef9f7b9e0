package chip.stack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.core.ResourceValue;

/** Chip piles as TableManager sets them up: small blind 5, chip row {1, 2, 5, 10, 20}. */
@RunWith(RobolectricTestRunner.class)
public class ChipStackTest {

    @After
    public void dropImages() {
        ChipStack.reset();
    }

    private static ChipStack newStack() {
        ResourceValue[] images = new ResourceValue[5];
        for (int i = 0; i < images.length; i++) {
            images[i] = new ResourceValue(new BitmapDrawable(null, Bitmap.createBitmap(100, 40, Bitmap.Config.ARGB_8888)));
        }
        ChipStack.reset();
        ChipStack.init(images, 5, new int[] {1, 2, 5, 10, 20});
        return new ChipStack(200, 100);
    }

    /** Value held by the piles, each pile checked to hold 1 to 10 chips of one denomination. */
    private static int pileValue(ChipStack stack) {
        int sum = 0;
        for (int i = 0; i < stack.slots; i++) {
            if (stack.slotValues[i] > 0) {
                assertTrue(stack.slotValues[i] <= 10 && stack.slotTypes[i] >= 0);
                sum += stack.slotValues[i] * ChipStack.denomValue(stack.slotTypes[i]);
            }
        }
        return sum;
    }

    private static int countValue(int[] counts) {
        int sum = 0;
        for (int i = 0; i < counts.length; i++) {
            sum += counts[i] * ChipStack.denomValue(i);
        }
        return sum;
    }

    @Test
    public void pileSplitsAValueIntoDenominationsAndPaysOutWhatItTakes() {
        ChipStack seat = newStack();
        assertEquals(25, ChipStack.denomValue(2));
        seat.rebuild(1235);
        assertEquals(1235, seat.getTotal());
        assertEquals(1235, pileValue(seat));

        // a bet leaves the seat as chips whose counts add up to the bet, and fills the pot with them
        int[] counts = ChipStack.newCountArray();
        seat.remove(235, counts);
        assertEquals(235, countValue(counts));
        assertEquals(1000, seat.getTotal());
        assertEquals(1000, pileValue(seat));

        ChipStack pot = new ChipStack(seat);
        pot.add(235, counts);
        assertEquals(235, pot.getTotal());
        assertEquals(235, pileValue(pot));

        // paying out less than the smallest pile on hand makes change
        pot.remove(5, counts);
        assertEquals(5, countValue(counts));
        assertEquals(230, pileValue(pot));
    }
}
