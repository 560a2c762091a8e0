package telrinor.famlife.top;

/**
 * Empty resource holder classes; none has fields, and the private constructors block
 * instantiation.
 */
public final class AppResourceIds {

    private AppResourceIds() {
    }

    public static final class mipmap {

        private mipmap() {
        }
    }

    public static final class xml {

        private xml() {
        }
    }

    public static final class layout {

        private layout() {
        }
    }

    public static final class raw {

        private raw() {
        }
    }

    public static final class id {

        private id() {
        }
    }

    public static final class style {

        private style() {
        }
    }

    public static final class drawable {

        private drawable() {
        }
    }
}
