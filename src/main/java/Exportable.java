/*
 * Implemented by tables so the Export menu can write each to a chosen file.
 */
import java.io.File;

public interface Exportable {
    public void export(File f);
}
