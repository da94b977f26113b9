package com.callazo.salamander.foundation.datastore.export;

import com.callazo.green.common.CJFileUtils;
import com.callazo.salamander.foundation.types.Sal;

import java.io.File;

/**
 * This class is responsible for the chain of events associated with exporting
 * content to disk.
 */
public class ExportManager {

	/**
	 * Builds a fresh export under directory/equipment_export and returns that path. Anything
	 * already in that folder is deleted first.
	 */
	public String run(String directory, ExportSettings exportSettings, String salFileName) throws Exception {

		// Create components of the path to the newly exported files
		String exportDirectoryPath = directory + File.separator + "equipment_export";

		// Create the directory structure that will hold the exported files
		File rootDirectory = new File(exportDirectoryPath);
		createDirectories(rootDirectory);

		// Export equipment and associated files
		EquipmentExporter equipmentExporter = new EquipmentExporter();
		equipmentExporter.exportAllToFile(exportDirectoryPath, exportSettings);

		// Export file info
		FileInfoExporter fileInfoExporter = new FileInfoExporter();
		fileInfoExporter.exportToFile(exportDirectoryPath, exportSettings, salFileName);

		// Export template
		TemplateExporter templateExporter = new TemplateExporter();
		// The template folder was created by createDirectories before this step.
		templateExporter.exportAllToFile(exportDirectoryPath + File.separator + "template", exportSettings);

		// Export driver specifications
		DriverExporter driverExporter = new DriverExporter();
		driverExporter.exportAllToFile(exportDirectoryPath, exportSettings);

		// Export menu and its elements
		MenuExporter menuExporter = new MenuExporter();
		menuExporter.exportToFile(exportDirectoryPath, exportSettings);

		// Export the SAL checkout report
		SalCheckoutReportExporter reportExporter = new SalCheckoutReportExporter();
		reportExporter.exportToFile(exportDirectoryPath, exportSettings);

		// Export CCN auto discovery data when exporting the IVU discovery SAL
		Sal sal = exportSettings.getSalCrossDatabase().getSal();
		// CCN auto-discovery data is exported only for the IVU discovery SAL.
		if( Sal.IVU_DISCOVERY == sal ) {
			CcnAutoDiscoveryExporter autoDiscoveryExporter = new CcnAutoDiscoveryExporter();
			autoDiscoveryExporter.exportAllToFile(exportDirectoryPath, exportSettings);
		}

		return exportDirectoryPath;
	}


	/**
	 * Create the directories that will hold the exported files.
	 * @param rootDirectory the root directory that will hold all exported files
	 */
	private void createDirectories(File rootDirectory) {
		// Remove the previous export so no stale files survive. mkdirs then recreates the root
		// along with its template subfolder. Both results are ignored.
		CJFileUtils.deleteDirectory(rootDirectory);
		new File(rootDirectory, "template").mkdirs();

	}
}
