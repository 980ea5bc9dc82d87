/*
 * Holds one record as a mutable bean: text fields, two sequence and key pairs, timestamps kept as
 * strings, a read marker, a flag, three file fields and a parent id. Each String setter stores its
 * argument trimmed, while the int and boolean setters store the value as given. The copy method
 * builds a second instance with the same field values.
 */
package de.prilario.die_bibel_eue;

public class AssetObject {

    /**
     * Like every field here, this stays at its Java default (null, 0 or false) until its setter
     * runs, and copy carries such defaults over unchanged.
     */
    private String ID;
    private String type;
    private String title;
    private String html;
    private String wordIndex;
    private int sequence;
    private String key1;
    private int sequence2;
    private String key2;
    private String createdOn;
    private String lastModified;
    private boolean readYN;
    private int flag;
    private String author;
    private String file;
    private String file2;
    private String file3;
    private String parent_id;

    public AssetObject(){
    }

    public String getID() {
        return ID;
    }

    /**
     * Stores the ID without leading or trailing whitespace, so " 12 " is kept as "12". A null
     * argument throws NullPointerException from trim, and every other String setter in this class
     * does the same.
     */
    public void setID(String ID) {
        this.ID = ID.trim();
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type.trim();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title.trim();
    }

    public String getHtml() {
        return html;
    }

    public void setHtml(String html) {
        this.html = html.trim();
    }

    public String getWordIndex() {
        return wordIndex;
    }

    public void setWordIndex(String wordIndex) {
        this.wordIndex = wordIndex.trim();
    }

    public int getSequence() {
        return sequence;
    }

    /**
     * Numeric fields take the value unchanged, including negatives, since there is no trimming or
     * range check.
     */
    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public String getKey1() {
        return key1;
    }

    public void setKey1(String key1) {
        this.key1 = key1.trim();
    }

    public int getSequence2() {
        return sequence2;
    }

    public void setSequence2(int sequence2) {
        this.sequence2 = sequence2;
    }

    public String getKey2() {
        return key2;
    }

    public void setKey2(String key2) {
        this.key2 = key2.trim();
    }

    public String getCreatedOn() {
        return createdOn;
    }

    public void setCreatedOn(String createdOn) {
        this.createdOn = createdOn.trim();
    }

    public String getLastModified() {
        return lastModified;
    }

    public void setLastModified(String lastModified) {
        this.lastModified = lastModified.trim();
    }

    public boolean getReadYN() {
        return readYN;
    }

    public void setReadYN(boolean readYN) {
        this.readYN = readYN;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author.trim();
    }

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file.trim();
    }

    public String getFile2() {
        return file2;
    }

    public void setFile2(String file2) {
        this.file2 = file2.trim();
    }

    public String getFile3() {
        return file3;
    }

    public void setFile3(String file3) {
        this.file3 = file3.trim();
    }

    public String getParent_id() {
        return parent_id;
    }

    public void setParent_id(String parent_id) {
        this.parent_id = parent_id.trim();
    }

    /**
     * Assigns every field directly instead of going through the setters, so nothing is trimmed
     * again and null fields stay null without an exception. Because Strings are immutable, either
     * instance can later have a field set without affecting the other.
     */
    public AssetObject copy() {
        AssetObject asset = new AssetObject();
        asset.ID = this.ID;
        asset.type = this.type;
        asset.title = this.title;
        asset.html = this.html;
        asset.wordIndex = this.wordIndex;
        asset.sequence = this.sequence;
        asset.key1 = this.key1;
        asset.sequence2 = this.sequence2;
        asset.key2 = this.key2;
        asset.createdOn = this.createdOn;
        asset.lastModified = this.lastModified;
        asset.readYN = this.readYN;
        asset.flag = this.flag;
        asset.author = this.author;
        asset.file = this.file;
        asset.file2 = this.file2;
        asset.file3 = this.file3;
        asset.parent_id = this.parent_id;

        return asset;
    }
}
