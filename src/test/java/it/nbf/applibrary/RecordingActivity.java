/*
 * Records the last answer in package-visible fields, so tests can wait on ok and then read the
 * rest.
 */
package it.nbf.applibrary;

import org.w3c.dom.Document;

/** A host activity that keeps the last answer handed to handleDocument. */
public class RecordingActivity extends HostActivity {

    Boolean ok;
    Document document;
    String operation;
    String error;

    @Override
    public void handleDocument(Boolean iok, Document idoc, String ioperation, String ierror) {
        ok = iok;
        document = idoc;
        operation = ioperation;
        error = ierror;
    }
}
