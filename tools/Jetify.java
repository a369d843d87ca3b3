// Rewrites a pre-AndroidX jar (Glide 3) to the androidx packages: java -cp <jetifier-processor> tools/Jetify.java IN OUT
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;
import java.io.File;
import java.util.Set;

@SuppressWarnings("deprecation")
public class Jetify {
	public static void main(String[] a) {
		File out = new File(a[1]);
		out.getParentFile().mkdirs();
		Processor p = Processor.Companion.createProcessor3(ConfigParser.INSTANCE.loadDefaultConfig(), false, false, false, false, false, null);
		p.transform(Set.of(new FileMapping(new File(a[0]), out)), false);
	}
}
