// Stand-in for the native worker engine's event (see Worker): one thing the host must do,
// "open" a stage's page, "close" the page of a context, or "shutdown" the app.
package worker;

public final class Event {

    private final String command;
    private final String module;
    private final String name;
    private final String path;
    private final Context context;

    Event(String command, String module, String name, String path, Context context) {
        this.command = command;
        this.module = module;
        this.name = name;
        this.path = path;
        this.context = context;
    }

    public String getCommand() {
        return command;
    }

    public String getModule() {
        return module;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public Context getContext() {
        return context;
    }
}
