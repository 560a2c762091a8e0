/*
 * Holds one shared TextRequest constant; interface fields are implicitly public static final.
 */
package callbacks;

import requests.TextRequest;

public interface Defaults {
    TextRequest constant = new TextRequest(28);
}
