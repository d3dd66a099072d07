package local;

import android.print.IPrintManager;
import android.print.PrintJobId;
import android.print.PrintJobInfo;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the device's print spooler, the "print" system service (IPrintManager) behind
 * PrintManager: print(...) files a job under its name in the created state (no print dialog, no
 * printer), the jobs are listed and read back as copies, cancel marks a job cancelled. Other calls
 * do nothing. Register {@link #service} as the "print" service of the host.
 */
public final class PrintSpooler implements InvocationHandler {
    public final List<PrintJobInfo> jobs = new ArrayList<>();
    public final IPrintManager service = (IPrintManager) Proxy.newProxyInstance(IPrintManager.class.getClassLoader(),
            new Class<?>[] {IPrintManager.class}, this);

    /** Files a job as print(...) does, with the given creation time and state. */
    public PrintJobInfo add(String label, long creationTime, int state) {
        PrintJobInfo info = new PrintJobInfo();
        info.setId(new PrintJobId());
        info.setLabel(label);
        info.setCreationTime(creationTime);
        info.setState(state);
        jobs.add(info);
        return info;
    }

    public PrintJobInfo find(Object id) {
        for (PrintJobInfo info : jobs) {
            if (info.getId().equals(id)) return info;
        }
        return null;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
        if (method.getDeclaringClass() == Object.class) return method.invoke(this, args);
        switch (method.getName()) {
            case "print":
                // The system service returns a Bundle holding the job and its dialog intent; this
                // returns null, so PrintManager.print yields no PrintJob.
                add((String) args[0], System.currentTimeMillis(), PrintJobInfo.STATE_CREATED);
                return null;
            case "getPrintJobInfos":
                List<PrintJobInfo> copies = new ArrayList<>();
                for (PrintJobInfo info : jobs) copies.add(new PrintJobInfo(info));
                return copies;
            case "getPrintJobInfo":
                PrintJobInfo info = find(args[0]);
                return info == null ? null : new PrintJobInfo(info);
            case "cancelPrintJob":
                if (find(args[0]) != null) find(args[0]).setState(PrintJobInfo.STATE_CANCELED);
                return null;
            default:
                return null;
        }
    }
}
