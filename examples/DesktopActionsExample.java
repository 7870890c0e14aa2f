import com.intellij.desktop.DesktopActionsHandler;
import com.intellij.desktop.DesktopActionsUtils;

import java.awt.Desktop;
import java.io.File;
import java.net.URI;

/**
 * The three steps of DesktopActionsUtils, then a browse of the URI and an open of the file given
 * as arguments, which the handler prints.
 */
public class DesktopActionsExample {
  public static void main(String[] args) throws Exception {
    DesktopActionsHandler handler = new DesktopActionsHandler() {
      @Override
      public void open(File file) {
        System.out.println("open " + file);
      }

      @Override
      public void edit(File file) {
        System.out.println("edit " + file);
      }

      @Override
      public void print(File file) {
        System.out.println("print " + file);
      }

      @Override
      public void browse(URI uri) {
        System.out.println("browse " + uri);
      }

      @Override
      public void mail(URI mailtoURL) {
        System.out.println("mail " + mailtoURL);
      }
    };
    DesktopActionsUtils.setHandler(handler);
    System.setProperty("awt.toolkit", DesktopActionsUtils.getActionsToolkitClass());
    DesktopActionsUtils.setDefaultToolkit();

    Desktop.getDesktop().browse(new URI(args[0]));
    Desktop.getDesktop().open(new File(args[1]));
  }
}
