/*
 * Runs a scripted session. Each line of the file named by page.input is echoed, then either sent
 * to the app as JSON if it starts with {, or run as a command. After every line, pending downloads
 * are played and the page messages and started activities are printed. The first time the activity
 * is finishing, the word finished is printed.
 */
package ee.Belderex.SpotlightRoomEscape;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: runs MainActivity under Robolectric and plays the page's part from a file, one line
 * a message or step. Run it with: mvn test -Dtest=PageConsole -Dpage.input=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class PageConsole {

    @Test
    public void run() throws Exception {
        // Sends Robolectric's log output to the console along with the session.
        ShadowLog.stream = System.out;
        Page page = new Page();
        boolean finished = false;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("page.input")))) {
            System.out.println("> " + line);
            // The split yields at most three words, so put's destination keeps any spaces in it. A
            // line of unknown words still runs the steps after the command.
            String[] words = line.trim().split(" ", 3);
            if (line.startsWith("{")) {
                page.send(line);
            } else if (words[0].equals("back")) {
                page.activity.onBackPressed();
            } else if (words[0].equals("pause")) {
                page.controller.pause();
            } else if (words[0].equals("resume")) {
                page.controller.resume();
            } else if (words[0].equals("grant") || words[0].equals("deny")) {
                page.answerPermission(words[0].equals("grant"));
            } else if (words[0].equals("put")) {
                // put SOURCE DEST copies a file from the host to DEST below the app's data folder,
                // making the folders first.
                File dest = new File(page.activity.getApplicationInfo().dataDir, words[2]);
                dest.getParentFile().mkdirs();
                Files.copy(Paths.get(words[1]), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } else if (words[0].equals("load")) {
                WebResourceResponse response = page.request(words[1]);
                if (response == null) {
                    System.out.println("served from the bundled assets");
                } else {
                    byte[] start = new byte[64];
                    // read returns -1 on an empty stream, and the max keeps the length at 0.
                    int read = Math.max(0, response.getData().read(start));
                    System.out.println("served from the files folder: " + new String(start, 0, read, StandardCharsets.UTF_8));
                }
            }
            page.download();
            for (String message : page.take()) {
                System.out.println("page <- " + message);
            }
            for (Intent intent; (intent = shadowOf(page.activity).getNextStartedActivity()) != null; ) {
                // A chooser keeps the text on its inner intent, so that intent's text is printed
                // when it is present.
                Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                System.out.println("started: " + intent.getAction() + " " + intent.getDataString() + " "
                        + (inner != null ? inner : intent).getStringExtra(Intent.EXTRA_TEXT));
            }
            // isFinishing stays true once set, so the flag makes finished print only once.
            if (!finished && page.activity.isFinishing()) {
                finished = true;
                System.out.println("finished");
            }
        }
    }
}
