package info;

/**
 * A page of the song info dialog that can be edited: startEditing opens it for input,
 * saveChanges writes the input to the library and reports success, finishEditing closes it.
 */
public interface InfoPage {
    boolean saveChanges();

    void startEditing();

    void finishEditing();
}
