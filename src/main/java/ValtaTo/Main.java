package ValtaTo;

/**
 * Starts the core: the device link, the parameter sync and the firmware update server.
 */
public class Main {
    public static void main(String[] args) {
        PacketsCommutator.initialize();
        ParamService.getInstance().initialize(ConnectionsManager.getInstance());
        ParamService.getInstance().start();
        ParametersManager.initialize(ConnectionsManager.getInstance());
        FirmwareUpdateServer.getInstance().start();
    }
}
