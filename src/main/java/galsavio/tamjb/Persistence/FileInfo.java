/*
 * JPA entity for the file_info table that describes one audio file: its path, tags, length, play
 * count, status and measured power per band. The named JPQL queries look a row up by file path or
 * by artist, album, track number and status. The native SQLite queries pick a random row with a
 * given status and reclaim free space. Identity comes only from the generated key, which both
 * equals and hashCode use. The four fields that have setters are volatile, so updates made on one
 * thread are visible to readers on other threads. averagePower is an immutable AudioPowerLevels,
 * which the copy constructor shares between copies.
 */
package galsavio.tamjb.Persistence;

import galsavio.tamjb.Interfaces.TrackEvaluation;
import galsavio.tamjb.Interfaces.TrackStatus;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.NamedNativeQueries;
import javax.persistence.NamedNativeQuery;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.TableGenerator;
import javax.persistence.Transient;

/** Persisted metadata Entity holding information about a track's file.
 * The reason field is not persisted.
 */
@Entity
@Table(name = "file_info")
@NamedQueries(
        {
                // The status parameter takes a TrackStatus, and because status is mapped by
                // ordinal the comparison happens on the stored integer.
                @NamedQuery(name = "FileInfo.findByAlbumTrackIndex",
                        query = "SELECT fi FROM FileInfo fi"
                                + " WHERE fi.status=:status"
                                + " AND fi.artist=:artist"
                                + " AND fi.album=:album"
                                + " AND fi.track=:track "),

                @NamedQuery(name = "FileInfo.countByFilePath",
                        query = "SELECT count(1) FROM FileInfo fi"
                                + " WHERE fi.filePath=:filePath "),

                @NamedQuery(name = "FileInfo.getByFilePath",
                        query = "SELECT fi FROM FileInfo fi"
                                + " WHERE fi.filePath=:filePath "),
        }
)
@NamedNativeQueries(
        {
                // Draws a key position as a rounded random fraction of MAX(filekey), then returns
                // the first row whose filekey is at or above it and whose status equals the single
                // positional parameter. Status is stored as an ordinal, so that parameter must be
                // the integer, for example 0 for OK. Gaps in the key sequence make rows that
                // follow a gap more likely to be picked.
                @NamedNativeQuery(name = "FileInfo.getRandom",
                        query = "SELECT"
                                + " * "
                                + " FROM file_info"
                                + " JOIN ("
                                + " SELECT"
                                + " ROUND(ABS(RANDOM()) /"
                                + " 9223372036854775808 *"
                                + " (SELECT MAX(filekey) FROM file_info)"
                                + " ) AS id"
                                + " FROM file_info"
                                + " )      AS myrand"
                                + " WHERE file_info.filekey >= myrand.id"
                                + "    AND status=? LIMIT 1",
                        resultClass = FileInfo.class),

                @NamedNativeQuery(name = "FileInfo.incrVacuum",
                        query = "PRAGMA incremental_vacuum(1)"),
        }
)
public class FileInfo implements Serializable
{
    // The key comes from the file_info row of SQLite's sqlite_sequence table. With allocationSize
    // 1, each insert reads and bumps seq once, so keys stay in step with SQLite's own
    // autoincrement counter.
    @Id
    @GeneratedValue(generator = "sqlite_file_info")
    @TableGenerator(name = "sqlite_file_info", table = "sqlite_sequence",
            pkColumnName = "name", valueColumnName = "seq",
            pkColumnValue = "file_info", initialValue = 1, allocationSize = 1)
    @Column(name = "filekey", nullable = false)
    protected long key;

    @Column(name = "file_path", nullable = false)
    protected String filePath;

    @Column(nullable = false)
    protected String artist;

    @Column(nullable = false)
    protected String album;

    @Column(nullable = false)
    protected String title;

    @Column(nullable = false)
    protected int track;

    @Column(nullable = false)
    protected String genre;

    @Column(name = "length_seconds", nullable = false)
    protected int lengthInSeconds;

    // Stored by ordinal position, so OK is 0 and MISSING is 1, the same as TrackStatus.getValue.
    // Reordering the enum constants would change the meaning of rows already stored.
    @Column(nullable = false)
    @Enumerated(EnumType.ORDINAL)
    protected volatile TrackStatus status;

    @Column(name = "play_count", nullable = false)
    protected volatile int playCount;

    // Flattened into this table as the power_bass, power_mid and power_treble columns.
    @Embedded
    protected volatile AudioPowerLevels averagePower;

    @Transient
    protected volatile TrackEvaluation reason;

    // Fills every non-null column with an empty string or zero, so a new instance can be persisted
    // without a constraint failure. Its power levels are the nominal ones and its status is OK.
    public FileInfo()
    {
        // base constructor for JPA field
        key = 0;
        filePath = "";
        artist = "";
        album = "";
        title = "";
        track = 0;
        genre = "";
        lengthInSeconds = 0;
        status = TrackStatus.OK;
        playCount = 0;
        averagePower = new AudioPowerLevels();
        reason = TrackEvaluation.ALL_GOOD;
    }

    public FileInfo(final long key, final String filePath, final String artist,
                    final String album, final String title, final int track,
                    final String genre, final int lengthInSeconds,
                    final TrackStatus status, final int playCount,
                    final AudioPowerLevels averagePower,
                    final TrackEvaluation reason)
    {
        this.key = key;
        this.filePath = filePath;
        this.artist = artist;
        this.album = album;
        this.title = title;
        this.track = track;
        this.genre = genre;
        this.lengthInSeconds = lengthInSeconds;
        this.status = status;
        this.playCount = playCount;
        this.averagePower = averagePower;
        this.reason = reason;
    }

    // Copies fields one by one; averagePower is shared rather than duplicated, which works because
    // AudioPowerLevels has only final fields.
    public FileInfo(final FileInfo info)
    {
        this.key = info.key;
        this.filePath = info.filePath;
        this.artist = info.artist;
        this.album = info.album;
        this.title = info.title;
        this.track = info.track;
        this.genre = info.genre;
        this.lengthInSeconds = info.lengthInSeconds;
        this.reason = info.reason;
        this.status = info.status;
        this.playCount = info.playCount;
        this.averagePower = info.averagePower;
    }

    public long getKey()
    {
        return key;
    }

    // Folds the 64-bit key into an int by XOR-ing its high half onto its low half. For example,
    // key 0x100000005 gives 1 ^ 5 = 4, and any key below 2^32 hashes to itself.
    @Override
    public int hashCode()
    {
        return (int) (key ^ (key >> 32));
    }

    // Compares keys only, so two instances not yet persisted that both still hold key 0 count as
    // equal, and so do a changed copy and its original.
    @Override
    public boolean equals(final Object object)
    {
        if (!(object instanceof FileInfo)) { return false; }
        final FileInfo other = (FileInfo) object;
        return key == other.key;
    }

    @Override
    public String toString()
    {
        return "galsavio.tamjb.Persistence.FileInfo[ key=" + key + " ]";
    }

    public String getFilePath()
    {
        return filePath;
    }

    public String getArtist()
    {
        return artist;
    }

    public String getAlbum()
    {
        return album;
    }

    public String getTitle()
    {
        return title;
    }

    public int getTrack()
    {
        return track;
    }

    public String getGenre()
    {
        return genre;
    }

    public int getLengthInSeconds()
    {
        return lengthInSeconds;
    }

    public TrackStatus getStatus()
    {
        return status;
    }

    public int getPlayCount()
    {
        return playCount;
    }

    public AudioPowerLevels getAveragePower()
    {
        return averagePower;
    }

    public TrackEvaluation getReason()
    {
        return reason;
    }

    public void setReason(final TrackEvaluation reason)
    {
        this.reason = reason;
    }

    public void setStatus(final TrackStatus status)
    {
        this.status = status;
    }

    public void setPlayCount(final int playCount)
    {
        this.playCount = playCount;
    }

    public void setAveragePower(final AudioPowerLevels averagePower)
    {
        this.averagePower = averagePower;
    }
}
