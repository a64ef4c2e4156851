// Stand-in for the host (the Dranovan server that loads the plug-in), doing its part and no more: it opens
// the host's database, loads the plug-in, starts it, and runs one sync, as the host's scheduler would.
// Run from <install>/server/bin: HostExample <JDBC URL> <user> <password>.
package stubs;

import com.dortevia.plugins.insights.schedule.ScheduledTask;
import com.dortevia.plugins.insights.ui.PluginImpl;

import java.sql.Connection;
import java.sql.DriverManager;

public class HostExample {
    public static void main(String[] args) throws Exception {
        try (Connection connection = DriverManager.getConnection(args[0], args[1], args[2])) {
            PluginImpl plugin = new PluginImpl();
            plugin.start();
            new ScheduledTask(plugin, connection).run();
        }
    }
}
