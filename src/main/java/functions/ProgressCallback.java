package functions;

public interface ProgressCallback {
    Object invoke(Object first, Object second);
}
