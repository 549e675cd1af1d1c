package os.useful.radio.manele.romania;

/** A section of the app: its class name relative to the package, and its title. */
public class ListItem {
    /**
     * Relative to the package, so it needs the package prefix before it names a class.
     */
    public final String className;
    public final String title;

    public ListItem(String className, String title) {
        this.className = className;
        this.title = title;
    }
}
