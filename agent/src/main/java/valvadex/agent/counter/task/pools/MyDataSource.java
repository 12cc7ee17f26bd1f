/*
 * Registers the key MyDataSource with the generic method-name reader of UserDefinedDbPool.
 */
package valvadex.agent.counter.task.pools;

/** bmt.ds.MyDataSource, read as a user-defined pool. */
public class MyDataSource extends UserDefinedDbPool {
	public static String className = "MyDataSource";

	public MyDataSource() {
		super(className);
	}
}
