package requests;

public final class TextRequest {
    public final int code;

    public TextRequest(int code) {
        this.code = code;
    }
}
