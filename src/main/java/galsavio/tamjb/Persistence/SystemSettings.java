/*
 * JPA entity for the settings table that holds system-wide options, including the MP3 root path,
 * album segment sizing, queue size, attenuation figures, timeouts and a linked
 * CompressionSettings. Both constructors set id to 1, so the settings are kept as a single row.
 * Field initializers give the defaults, which apply whenever a value is not loaded over them.
 * Every field is volatile, so one thread can read settings while another replaces them.
 * getCompressionSettings creates a CompressionSettings object on demand when none is linked.
 */
package galsavio.tamjb.Persistence;

import java.io.Serializable;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.TableGenerator;

@Entity
@Table(name = "settings")
public class SystemSettings implements Serializable
{
    /**
     * The generator is declared, but both constructors assign 1 to id, so instances are built to
     * refer to the single row.
     */
    @Id
    @GeneratedValue(generator = "sqlite_settings")
    @TableGenerator(name = "sqlite_settings", table = "sqlite_sequence",
            pkColumnName = "name", valueColumnName = "seq",
            pkColumnValue = "settings", initialValue = 1, allocationSize = 1)
    private volatile long id;

    private volatile String mp3Root;

    /**
     * This initializer and the ones below run before either constructor body, so a new instance
     * starts with these values, and loading from the database can replace them.
     */
    private volatile int albumSegmentWeight = 8;

    private volatile int albumSegmentMaxlen = 21;

    private volatile String metadataFileName = "";

    private volatile int desiredQueueSize = 40;

    /**
     * Every JPA operation on the settings cascades to the linked CompressionSettings, so
     * persisting or removing the settings also persists or removes it. The join column is non-null
     * even though the relation is marked optional.
     */
    @ManyToOne(fetch = FetchType.EAGER, optional = true,
            cascade = CascadeType.ALL)
    @JoinColumn(name = "compression", nullable = false)
    private volatile CompressionSettings compression =
            new CompressionSettings();

    private volatile double attenuationThreshold = 0.8;

    private volatile double attenuationMultiplier = 30.0;

    private volatile int contributorTimeout = 300_000;

    private volatile int maxFinishedPlaying = 20;

    /**
     * Needed for JPA; the mp3Root value of /mp3 remains only when no stored row is loaded over it.
     */
    public SystemSettings()
    {
        // base constructor for JPA field
        id = 1;
        mp3Root = "/mp3";
    }

    public SystemSettings(final int version, final String mp3Root)
    {
        id = 1;
        this.mp3Root = mp3Root;
    }

    /**
     * True only when both references point to the same object, so two separately loaded copies of
     * row 1 are not equal.
     */
    @Override
    public boolean equals(final Object object)
    {
        if (!(object instanceof SystemSettings)) { return false; }
        if (this == object) { return true; }
        return false;
    }

    public long getId()
    {
        return id;
    }

    public String getMp3Root()
    {
        return mp3Root;
    }

    public int getAlbumSegmentWeight()
    {
        return albumSegmentWeight;
    }

    public int getAlbumSegmentMaxlen()
    {
        return albumSegmentMaxlen;
    }

    public String getMetadataFileName()
    {
        return metadataFileName;
    }

    public int getDesiredQueueSize()
    {
        return desiredQueueSize;
    }

    /**
     * When the relation is null, such as after a load that found no linked row, a default
     * CompressionSettings is stored in the field and returned. Later calls then return that same
     * object.
     */
    public CompressionSettings getCompressionSettings()
    {
        if (compression == null) { compression = new CompressionSettings(); }
        return compression;
    }

    public double getAttenuationThreshold()
    {
        return attenuationThreshold;
    }

    public double getAttenuationMultiplier()
    {
        return attenuationMultiplier;
    }

    public int getContributorTimeout()
    {
        return contributorTimeout;
    }

    public int getMaxFinishedPlaying()
    {
        return maxFinishedPlaying;
    }
}
