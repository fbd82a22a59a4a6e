package nc.core.systemutil.utils;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class CsvUtils {

    /**
     * The trimmed items between the separators, empty ones dropped.
     */
    public static List<String> parseCsv(String text, String separator) {
        return Arrays.stream(text.split(Pattern.quote(separator))).map(String::trim).filter(item -> !item.isEmpty()).collect(Collectors.toList());
    }
}
