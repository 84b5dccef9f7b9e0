package s1mOn.android.stub;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start command: runs the game as a phone would and plays the step file named by -Dsteps, printing the
 * state machine's state after each step; shots go to target/shots/.
 * mvn -B test -Dtest=RunApp -Dsteps=steps/main-menu.txt
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class RunApp {
    @Test
    public void run() throws Exception {
        Phone phone = new Phone();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("steps")))) {
            if (!line.isBlank() && !line.startsWith("#")) {
                phone.step(line);
                System.out.println(line + " -> state " + phone.state());
            }
        }
    }
}
