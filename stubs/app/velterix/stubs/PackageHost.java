package app.velterix.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.Signature;
import android.content.pm.SigningDetails;
import android.content.pm.SigningInfo;
import android.os.incremental.IncrementalManager;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the parts of the device's package host that Robolectric lacks. The platform's own
 * parser checks an APK's signature, but it maps the file through Android's DirectByteBuffer
 * constructor, which a JVM lacks, and Robolectric's SigningInfo drops the signers it finds. Reads
 * replaces the mapping with the reads the platform makes for incremental files; Signing lets the
 * platform's SigningInfo report its own signers. signInstalledApp is the host's report of the
 * installed app's signer, the release certificate in stubs/update.
 */
public final class PackageHost {
    private PackageHost() {}

    @Implements(IncrementalManager.class)
    public static class Reads {
        @Implementation
        protected static boolean isIncrementalFileFd(FileDescriptor descriptor) {
            return true;
        }
    }

    @Implements(SigningInfo.class)
    public static class Signing {
    }

    public static void signInstalledApp(Context context) throws IOException {
        Signature release = new Signature(Files.readAllBytes(Paths.get("stubs/update/release-certificate.der")));
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signingInfo =
            new SigningInfo(SigningDetails.SignatureSchemeVersion.SIGNING_BLOCK_V3, List.of(release), null, null);
    }
}
