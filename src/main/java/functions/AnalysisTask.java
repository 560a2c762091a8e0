package functions;

/** A piece of work that returns its outcome. */
public interface AnalysisTask {
    Object invoke();
}
