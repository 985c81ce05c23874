/*
 * Holds the settings for a DirectoryChooserFragment (initial folder, new folder name, read-only
 * and rename permissions) and carries them across a Parcel. builder() starts a Builder with an
 * empty initial folder and both flags false; each setter writes straight into one shared instance
 * that build() returns. newDirectoryName and initialDirectory are public, so callers may also
 * change them after building.
 */
package id.fb.video.downloader.dirchooser;

import android.os.Parcel;
import android.os.Parcelable;

public class DirectoryChooserConfig implements Parcelable {
    public String newDirectoryName;
    public String initialDirectory;
    private boolean allowReadOnlyDirectory;
    private boolean allowNewDirectoryNameModification;

    public static Builder builder() {
        // newDirectoryName is not given a default here and stays null unless set.
        return new Builder()
                .initialDirectory("")
                .allowNewDirectoryNameModification(false)
                .allowReadOnlyDirectory(false);
    }

    String newDirectoryName() {
        return newDirectoryName;
    }

    String initialDirectory() {
        return initialDirectory;
    }

    boolean allowReadOnlyDirectory() {
        return allowReadOnlyDirectory;
    }

    boolean allowNewDirectoryNameModification() {
        return allowNewDirectoryNameModification;
    }

    @Override
    public int describeContents() {
        // Zero because the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the read order in the Parcel constructor: two strings, then two
        // flag bytes.
        dest.writeString(this.newDirectoryName);
        dest.writeString(this.initialDirectory);
        // Booleans are stored as a byte, 1 for true and 0 for false; any non-zero byte reads back
        // as true.
        dest.writeByte(this.allowReadOnlyDirectory ? (byte) 1 : (byte) 0);
        dest.writeByte(this.allowNewDirectoryNameModification ? (byte) 1 : (byte) 0);
    }

    public DirectoryChooserConfig() {
    }

    protected DirectoryChooserConfig(Parcel in) {
        this.newDirectoryName = in.readString();
        this.initialDirectory = in.readString();
        this.allowReadOnlyDirectory = in.readByte() != 0;
        this.allowNewDirectoryNameModification = in.readByte() != 0;
    }

    /**
     * Rebuilds a config from a Parcel through the protected constructor.
     */
    public static final Parcelable.Creator<DirectoryChooserConfig> CREATOR = new Parcelable.Creator<DirectoryChooserConfig>() {
        @Override
        public DirectoryChooserConfig createFromParcel(Parcel source) {
            return new DirectoryChooserConfig(source);
        }

        @Override
        public DirectoryChooserConfig[] newArray(int size) {
            return new DirectoryChooserConfig[size];
        }
    };

    public static class Builder {
        /**
         * build() returns this same instance, so setters called after build() still change the
         * returned config.
         */
        private DirectoryChooserConfig config = new DirectoryChooserConfig();

        public Builder newDirectoryName(String newDirectoryName) {
            this.config.newDirectoryName = newDirectoryName;
            return this;
        }

        public Builder initialDirectory(String initialDirectory) {
            this.config.initialDirectory = initialDirectory;
            return this;
        }

        public Builder allowReadOnlyDirectory(boolean allowReadOnlyDirectory) {
            this.config.allowReadOnlyDirectory = allowReadOnlyDirectory;
            return this;
        }

        public Builder allowNewDirectoryNameModification(boolean allowNewDirectoryNameModification) {
            this.config.allowNewDirectoryNameModification = allowNewDirectoryNameModification;
            return this;
        }

        public DirectoryChooserConfig build() {
            return config;
        }
    }
}
