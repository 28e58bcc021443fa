// Stand-in for GClip, the clipboard helper of the G4P library, which no registry serves:
// puts text on the system clipboard through java.awt.
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;

public class GClip {
  public static void copy(String text) {
    StringSelection selection = new StringSelection(text);
    Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, selection);
  }
}
