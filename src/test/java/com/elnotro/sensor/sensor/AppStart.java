/*
 * Runs the app interactively from the console. main runs the run test through JUnitCore so that
 * the Robolectric runner sets up the Android environment, prints each failure's trace, and exits
 * with 0 only on success. run starts the app and then loops: it carries out one step, prints the
 * screen text, rewrites the screenshot and reads the next line.
 */
package com.elnotro.sensor.sensor;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * The app's start (start.sh): launches MainActivity under Robolectric, prints what each screen
 * shows and saves it as target/screen.png, then takes a user's steps, one a line, from the input:
 *   tap TEXT | type N TEXT | menu TITLE | slide N PERCENT | swipe | back | quit
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppStart.class);
        for (Failure f : result.getFailures()) System.out.println(f.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        App app = new App();
        app.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line = "";
        // line starts empty, so the first pass prints the start screen before any input; end of
        // input (null) or quit ends the loop.
        while (line != null && !line.equals("quit")) {
            if (!line.isEmpty()) {
                // The word before the first space picks the step and the rest is its argument:
                // "type 2 Parter" gives n 2 and the text Parter, and "slide 1 80" gives n 1 and 80
                // percent.
                String[] w = line.split(" ", 2);
                String arg = w.length > 1 ? w[1] : "";
                try {
                    if (w[0].equals("tap")) app.tap(arg);
                    else if (w[0].equals("type")) app.type(Integer.parseInt(arg.split(" ", 2)[0]), arg.split(" ", 2)[1]);
                    else if (w[0].equals("menu")) app.menu(arg);
                    else if (w[0].equals("slide")) app.slide(Integer.parseInt(arg.split(" ")[0]), Integer.parseInt(arg.split(" ")[1]));
                    else if (w[0].equals("swipe")) app.swipe();
                    else if (w[0].equals("back")) app.back();
                    else System.out.println("Steps: tap TEXT | type N TEXT | menu TITLE | slide N PERCENT | swipe | back | quit");
                } catch (Exception ex) {
                    // A failed step is printed and the loop goes on, so a mistyped line does not
                    // end the session.
                    System.out.println(ex);
                }
            }
            System.out.println(app.screen());
            app.screenshot("target/screen.png");
            System.out.print("> ");
            line = in.readLine();
        }
    }
}
