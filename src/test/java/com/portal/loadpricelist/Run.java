package com.portal.loadpricelist;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Runs LoadPriceList.main in a process of its own, as a user runs it: in a working directory,
 * with arguments and standard input, in this process's default time zone, giving back the exit
 * status and both outputs.
 */
class Run {
    int status;
    String out;
    String err;

    /**
     * A working directory as a user sets one up: the settings file, the schema beside the price
     * lists, the README's example as example.xml and the tests' own list as email.xml.
     */
    static File workDir(File dir) throws IOException {
        Files.write(new File(dir, "load_price_list.properties").toPath(),
            "store = load_price_list.store\n".getBytes());
        Files.copy(new File("src/main/resources/price_list.xsd").toPath(), new File(dir, "price_list.xsd").toPath());
        Files.copy(new File("examples/price_list.xml").toPath(), new File(dir, "example.xml").toPath());
        Files.copy(new File("src/test/resources/email_price_list.xml").toPath(), new File(dir, "email.xml").toPath());
        return dir;
    }

    /** A message of the program's resource bundle. */
    static String text(String key) {
        return ResourceBundle.getBundle("com.portal.loadpricelist.LoadPriceListResources").getString(key);
    }

    static String read(File dir, String name) throws IOException {
        return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
    }

    static Run main(File dir, String stdin, String... args) throws IOException, InterruptedException {
        return run(dir, false, new String[] {stdin}, args);
    }

    /**
     * Each answer after the first is typed only once the program has printed more (a question
     * shows only together with the line after it), so that every answer arrives in a read of its
     * own.
     */
    static Run answering(File dir, String[] answers, String... args) throws IOException, InterruptedException {
        return run(dir, true, answers, args);
    }

    private static Run run(File dir, boolean wait, String[] answers, String... args)
        throws IOException, InterruptedException {
        String[] cmd = new String[args.length + 5];
        cmd[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        cmd[1] = "-cp";
        cmd[2] = System.getProperty("java.class.path");
        cmd[3] = "-Duser.timezone=" + TimeZone.getDefault().getID();
        cmd[4] = LoadPriceList.class.getName();
        System.arraycopy(args, 0, cmd, 5, args.length);
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir);
        File outFile = new File(dir, "stdout.txt");
        File errFile = new File(dir, "stderr.txt");
        pb.redirectOutput(outFile).redirectError(errFile);
        Process p = pb.start();
        long seen = 0;
        for (int i = 0; i < answers.length; i++) {
            for (int waited = 0; wait && i > 0 && outFile.length() == seen && waited < 30000; waited += 20) {
                Thread.sleep(20);
            }
            seen = outFile.length();
            p.getOutputStream().write(answers[i].getBytes(StandardCharsets.UTF_8));
            p.getOutputStream().flush();
        }
        p.getOutputStream().close();
        if (!p.waitFor(60, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            throw new AssertionError("still running after 60 seconds: " + String.join(" ", args));
        }
        Run r = new Run();
        r.status = p.exitValue();
        r.out = read(dir, "stdout.txt");
        r.err = read(dir, "stderr.txt");
        return r;
    }
}
