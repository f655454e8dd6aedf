package experiment;

/**
 * An experiment can't be read or set.
 */
public class ExperimentException extends Exception {
    public ExperimentException(String message) {
        super(message);
    }
}
