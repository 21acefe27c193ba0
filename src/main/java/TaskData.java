/**
 * The tasks of /option/task.txt; player flag i is task i + baseId.
 */
public class TaskData {

    static TaskData[] tasks;
    static int baseId;
    String name;
    /** the monster id to kill and how many, or null */
    int[] requires;

    public static void load() {
        String[][] rows = Draw.readTable("/option/task.txt");
        tasks = new TaskData[Integer.parseInt(rows[0][0])];
        // Row 1 holds baseId, so tasks start at row 2; player flags cover only the tasks from
        // baseId on.
        baseId = Integer.parseInt(rows[1][0]);
        for (int i = 0; i < tasks.length; ++i) {
            // @task=name|@requires=monster id,kills or -|
            tasks[i] = new TaskData();
            tasks[i].name = rows[i + 2][0];
            // "-" means no kill target, and requires stays null.
            if (!rows[i + 2][1].equals("-")) {
                tasks[i].requires = Draw.parseInts(rows[i + 2][1]);
            }
        }
    }
}
