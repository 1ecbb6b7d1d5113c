/*
 * Renders a row of the server list with the default label text and colors, plus an icon for the
 * server's last evaluated state.
 */
package ch.veltavan.server.control.center;

import ch.veltavan.server.control.center.util.Icons;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

class ServerCellRenderer extends DefaultListCellRenderer {
    private static final long serialVersionUID = 1L;

    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
            boolean cellHasFocus) {
        Server server = (Server) value;
        // The base call runs first because it sets the text and resets the icon for values that
        // are not icons; the icon chosen below then replaces it.
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        // getServerState returns the cached state, so painting never queries the server.
        switch (server.getServerState()) {
        case STOPPED:
            setIcon(Icons.getIcon("ab_media_stop_red_16.png"));
            break;
        case STARTING:
            setIcon(Icons.getIcon("ab_nav_up_right_green_16.png"));
            break;
        case RUNNING:
            setIcon(Icons.getIcon("ab_media_play_green_16.png"));
            break;
        case STOPPING:
            setIcon(Icons.getIcon("ab_nav_down_right_red_16.png"));
            break;
        case UNREGISTERED:
            setIcon(Icons.getIcon("ab_help2_16.png"));
            break;
        case FAILED:
            setIcon(Icons.getIcon("ab_error_16.png"));
            break;
        // Any other state leaves the row without an icon.
        default:
            // unknown
            break;
        }
        return this;
    }
}
