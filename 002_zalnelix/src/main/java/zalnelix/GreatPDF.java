package zalnelix;

/**
 * Tool type 100. Class1 builds it from the request text after the type line and prints what
 * Action returns, like every other tool ("1" or data on success, "Error Message:..." on failure).
 * Nothing in the request writers, the other tools or their comments tells what job this tool
 * does, so it does none: it answers with an error message that names the request it was given.
 */
public class GreatPDF {
	String inputData;
	String outputData;

	public GreatPDF(String inputData) {
		this.inputData = inputData;
	}

	public String Action() {
		outputData = "Error Message:tool type 100 has no known job (request of "
				+ inputData.length() + " characters not processed)";
		return outputData;
	}
}
