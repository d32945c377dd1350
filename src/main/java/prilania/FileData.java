package prilania;

/**
 * This holds all of the data for each individual file under each torrent
 */
public class FileData
{
    /**
     * Priority, size and completed start at zero until a caller sets them.
     */
    public String TorrentHash;
    public int fileIndex;
    public int priority;
    public int size;
    public int completed;
    
    /**
     * This holds the hash of the torrent and the index of the file
     * @param hash Hash
     * @param index Index
     */
    public FileData(String hash,int index)
    {
        this.TorrentHash = hash;
        this.fileIndex = index;
    }
}
