/*
 * Shows a Swing choice dialog over the progress window listing the processes in the server
 * properties, and returns the chosen index or -1 when cancelled.
 */
package com.dorsavia.launcher.gui;

import java.util.Properties;
import java.util.stream.IntStream;

import javax.swing.JOptionPane;

public class SelectProcessDialog {

    static int selectProcessId(Properties props, int count, LoadingProgress progress) {
        // Zero processes is reported here, since items[0] below would otherwise fail.
        if (count == 0) {
            throw new IllegalStateException("No GUI process in PSRV environment. GUI package probably missing.");
        }
        // Local class over the captured props; toString gives the "id: name" label shown in the
        // list.
        class Item {
            int index;
            String id;
            String name;
            Item(int i) {
                index = i;
                id = props.getProperty("process." + i + ".id");
                name = props.getProperty("process." + i + ".name");
            }
            @Override
            public String toString() {
                return id + ": " + name;
            }
        }

        Object[] items = IntStream.range(0, count).mapToObj(i -> new Item(i)).toArray();
        // The first process is preselected; a null result means the dialog was closed or
        // cancelled.
        Item selectProcess = (Item) JOptionPane.showInputDialog(
                progress, "Multiple containers found, select which container to run",
                "Select Container", JOptionPane.PLAIN_MESSAGE, null, items, items[0]
        );
        return selectProcess != null ? selectProcess.index : -1;
    }
}
