package com.portal.loadpricelist;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Runs LoadPriceList.main in a process of its own, as a user runs it: in a working directory,
 * with arguments and standard input, giving back the exit status and both outputs.
 */
class Run {
    int status;
    String out;
    String err;

    static Run main(File dir, String stdin, String... args) throws IOException, InterruptedException {
        String[] cmd = new String[args.length + 4];
        cmd[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        cmd[1] = "-cp";
        cmd[2] = System.getProperty("java.class.path");
        cmd[3] = LoadPriceList.class.getName();
        System.arraycopy(args, 0, cmd, 4, args.length);
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir);
        File outFile = new File(dir, "stdout.txt");
        File errFile = new File(dir, "stderr.txt");
        pb.redirectOutput(outFile).redirectError(errFile);
        Process p = pb.start();
        p.getOutputStream().write(stdin.getBytes(StandardCharsets.UTF_8));
        p.getOutputStream().close();
        Run r = new Run();
        r.status = p.waitFor();
        r.out = new String(Files.readAllBytes(outFile.toPath()), StandardCharsets.UTF_8);
        r.err = new String(Files.readAllBytes(errFile.toPath()), StandardCharsets.UTF_8);
        return r;
    }
}
