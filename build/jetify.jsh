// Rewrites a support-library jar to androidx names: input -> input.out (run by build/android.sh).
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.*;
var in = new File(System.getProperty("input"));
var processor = Processor.Companion.createProcessor3(ConfigParser.INSTANCE.loadDefaultConfig(), false, false, true, false, true, null);
processor.transform2(Set.of(new FileMapping(in, new File(in.getPath() + ".out"))), true, false);
/exit
