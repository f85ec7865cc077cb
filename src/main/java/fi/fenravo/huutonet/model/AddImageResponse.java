/*
 * Holds the reply to an image upload and derives the new image id from the returned image link.
 */
package fi.fenravo.huutonet.model;

public class AddImageResponse extends JsonModel {

    public Links links;
    public int itemId;

    public class Links {
        public String image;
    }

    public boolean wasSuccessful() {
        return (links != null && links.image != null);
    }

    public int getImageId() {
        // Parses the text after the last slash, so a link ending "images/4512" gives 4512. A
        // missing link or a non-numeric segment gives -1.
        if (wasSuccessful() && links.image.length() > 1) {
            int index = links.image.lastIndexOf('/') + 1;
            String tempString = links.image.substring(index);
            try {
                return Integer.parseInt(tempString);
            } catch (Exception e) {
                // last path segment is not a number
            }
        }
        return -1;
    }
}
