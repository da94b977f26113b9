/*
 * Stages edits to a control program's description and alternate equipment icon, and exposes
 * read-only file and revision details next to them. The constructor builds the icon choice list in
 * order: the none-specified entry, then every available equipment icon, then the program's current
 * icon if no available icon has the same image name. Callers read and change the staged values
 * through the getters and setters, then call close once. With save true, close writes back only
 * what differs from the program and marks it modified; in every case it empties the choice list
 * and flushes each choice still in it.
 */
package com.callazo.logicbuilder.foundation.serialize;

import com.callazo.green.common.foundation.EquipmentIconUtility;
import com.callazo.green.common.foundation.EquipmentIconUtility.EquipmentIcon;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.toolscommon.revision.Revision;
import com.callazo.logicbuilder.foundation.ControlProgram;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.swing.ImageIcon;

public class ControlProgramInfoEditor
{

    /**
     * Source of the staged values and target of the writes in close; the read-only info getters
     * delegate to it directly.
     */
    private ControlProgram controlProgram;

    /**
     * Choices offered for the alternate icon, with the none-specified entry added first by the
     * constructor; close leaves the list empty.
     */
    private List<IconChoice> alternateIcons = new ArrayList<IconChoice>();
    /**
     * Staged description, seeded from the program and compared against it in close so unchanged
     * text is not written back.
     */
    private String description;
    /**
     * Current selection; it starts as the none-specified entry when the program has no alternate
     * icon.
     */
    private IconChoice alternateIcon;
    private NonSpecifiedIconChoice noneSpecifiedIconChoice;

    public ControlProgramInfoEditor( ControlProgram controlProgram )
    {
        this.controlProgram = controlProgram;
        description = controlProgram.getDescription();
        noneSpecifiedIconChoice = new NonSpecifiedIconChoice();
        alternateIcons.add( noneSpecifiedIconChoice );
        populateImageChoices();
        EquipmentIcon equipmentIcon = this.controlProgram.getAlternateEquipmentIcon();
        if( equipmentIcon == null )
        {
            alternateIcon = noneSpecifiedIconChoice;
        }
        else
        {
            // Reuses a listed choice with the same image name so the selection is an entry already
            // in the list; otherwise the icon is wrapped and appended so it can still be shown and
            // selected.
            alternateIcon = getIconChoice( equipmentIcon );
            if(alternateIcon == null){
                alternateIcon = new ImageIconChoice(equipmentIcon);
                alternateIcons.add( alternateIcon );
            }
        }
    }

    private void populateImageChoices()
    {
        List<EquipmentIcon> availableEquipmentIcons = EquipmentIconUtility.getAvailableEquipmentIcons();
        for ( EquipmentIcon equipmentIcon : availableEquipmentIcons )
        {
            alternateIcons.add( new ImageIconChoice( equipmentIcon ) );
        }
    }

    /**
     * Linear search by image name that returns the first match; choices with a null name, such as
     * the none-specified entry, never match, and a null icon or no match gives null.
     */
    private IconChoice getIconChoice( EquipmentIcon equipmentIcon )
    {
        if(equipmentIcon == null){
            return null;
        }

        IconChoice choice;
        for ( IconChoice alternateIcon : alternateIcons )
        {
            choice = alternateIcon;
            if ( choice.getImageName() != null && choice.getImageName().equals( equipmentIcon.getImageName() ) )
            {
                return choice;
            }
        }
        return null;
    }

    /**
     * Two null images count as equal and one null does not; otherwise both need the same size and
     * identical getRGB values at every pixel, returning false at the first difference.
     */
    private boolean areImagesEqual( BufferedImage image1, BufferedImage image2 )
    {

        if ( image1 == null || image2 == null )
        {
            return (image1 == image2);
        }

        if ( image1.getWidth() != image2.getWidth() || image1.getHeight() != image2.getHeight() )
        {
            return false;
        }
        for ( int x = 0; x < image1.getWidth(); x++ )
        {
            for ( int y = 0; y < image1.getHeight(); y++ )
            {
                final int rgb = image1.getRGB( x, y );
                final int rgb1 = image2.getRGB( x, y );
                if ( rgb == rgb1 )
                {
                    continue;
                }
                else
                {
                    return false;
                }
            }
        }
        return true;
    }

    public String getDescription()
    {
        return controlProgram.getDescription();
    }

    public void setDescription( String description )
    {
        this.description = description;
    }

    public Calendar getLastModifiedDate()
    {
        return controlProgram.getVersionInfo().getFileModifiedDate();
    }

    public Calendar getCreationDate()
    {
        return controlProgram.getVersionInfo().getFileCreationDate();
    }

    public String getCreatedBy()
    {
        return controlProgram.getCreatedBy();
    }

    public List<Revision> getRevisionHistory()
    {
        return controlProgram.getRevisionHistory();
    }

    public String getFileName()
    {
        return controlProgram.getTitle();
    }

    /**
     * An empty string stands for a program with no file; otherwise this is the absolute path of
     * the file's parent directory.
     */
    public String getDirectory()
    {
        if ( controlProgram.getFile() == null )
        {
            return "";
        }
        else
        {
            return controlProgram.getFile().getParentFile().getAbsolutePath();
        }
    }

    public IconChoice getAlternateIconImage()
    {
        return alternateIcon;
    }

    public void setAlternateIconImage( IconChoice imageName )
    {
        this.alternateIcon = imageName;
    }

    public List<IconChoice> getAlternateIconChoices()
    {
        return alternateIcons;
    }

    /**
     * With save false nothing is written to the program, but the choice list is still emptied and
     * flushed.
     */
    public void close( boolean save )
    {
        if ( save )
        {
            boolean changesMade = false;
            if ( !description.equals( controlProgram.getDescription() ) )
            {
                changesMade = true;
                controlProgram.setDescription( description );
            }

            final boolean equipmentIconChanged = wereChangesActuallyMadeToEquipmentIcon();
            if ( equipmentIconChanged )
            {
                changesMade = true;
                alternateIcon.getEquipmentIcon();
                controlProgram.setAlternateEquipmentIcon( alternateIcon.getEquipmentIcon() );
                // Takes the chosen choice out of the list so the flush loop below does not flush
                // it.
                alternateIcons.remove( alternateIcon );
            }

            if ( changesMade )
            {
                controlProgram.setModified( true, 8 );
            }
        }

        IconChoice iconChoice;
        // Removing from the front until the list is empty flushes each remaining choice once.
        while ( !alternateIcons.isEmpty() )
        {
            iconChoice = alternateIcons.remove( 0 );
            iconChoice.flush();
        }
    }

    /**
     * Reports a change when exactly one side has no icon, when the selected image differs pixel by
     * pixel from the program's, or when the pixels match but the names differ, a null selected
     * name being compared as an empty string. Example: program icon "a" and a choice with the same
     * pixels named "b" gives true.
     */
    private boolean wereChangesActuallyMadeToEquipmentIcon()
    {
        if ( alternateIcon.getEquipmentIcon() == null )
        {
            if ( controlProgram.getAlternateEquipmentIcon() == null )
            {
                return false;
            }
            else
            {
                return true;
            }
        }
        else
        {
            if ( controlProgram.getAlternateEquipmentIcon() == null )
            {
                return true;
            }
            else
            {
                if( ! alternateIcon.doesImageEqual( controlProgram.getAlternateEquipmentIcon().getImage() ) )
                {
                    return true;
                }
                else
                {
                    String newImageName = alternateIcon.getImageName();
                    if(newImageName == null ){
                        newImageName = "";
                    }
                    if( ! newImageName.equals( controlProgram.getAlternateEquipmentIcon().getImageName() ) ){
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * One entry in the alternate icon list: either a wrapped EquipmentIcon or the entry that
     * stands for no icon.
     */
    public interface IconChoice
    {
        public EquipmentIcon getEquipmentIcon();

        ImageIcon getImageIcon();

        String getText( LanguageInfo controlProgram );

        String getImageName();

        boolean doesImageEqual( BufferedImage image1 );

        BufferedImage getBufferedImage();

        void flush();
    }

    /**
     * Builds its Swing ImageIcon once from the icon's image; as an inner class it can use the
     * editor's pixel comparison in doesImageEqual.
     */
    public class ImageIconChoice implements IconChoice
    {
        private EquipmentIcon equipmentIcon;
        private ImageIcon imageIcon;

        public ImageIconChoice( EquipmentIcon equipmentIcon )
        {
            this.equipmentIcon = equipmentIcon;
            imageIcon = new ImageIcon( equipmentIcon.getImage() );
        }

        @Override
        public EquipmentIcon getEquipmentIcon()
        {
            return equipmentIcon;
        }

        @Override
        public ImageIcon getImageIcon()
        {
            return imageIcon;
        }

        @Override
        public String getText( LanguageInfo controlProgram )
        {
            // The LanguageInfo argument is not used; the text is the icon's own display name.
            return equipmentIcon.getDisplayName();
        }

        @Override
        public String getImageName()
        {
            return equipmentIcon.getImageName();
        }

        @Override
        public boolean doesImageEqual( BufferedImage bufferedImage )
        {
            return ( ControlProgramInfoEditor.this.areImagesEqual( equipmentIcon.getImage(), bufferedImage ) );
        }

        @Override
        public BufferedImage getBufferedImage()
        {
            return equipmentIcon.getImage();
        }

        @Override
        public void flush() {
            // does nothing
        }
    }

    /**
     * Selecting this entry makes close store a null alternate icon, because it reports no icon,
     * image or name; its text comes from the "none-specified" resource.
     */
    public class NonSpecifiedIconChoice implements IconChoice
    {
        @Override
        public ImageIcon getImageIcon()
        {
            return null;
        }

        @Override
        public EquipmentIcon getEquipmentIcon()
        {
            return null;
        }

        @Override
        public String getText( LanguageInfo controlProgram )
        {
            return controlProgram.getText( "none-specified" );
        }

        @Override
        public boolean doesImageEqual( BufferedImage bufferedImage )
        {
            // Matches only a program that has no alternate image.
            return bufferedImage == null;
        }

        @Override
        public BufferedImage getBufferedImage()
        {
            return null;
        }

        @Override
        public String getImageName()
        {
            return null;
        }

        @Override
        public void flush() {
            // does nothing
        }
    }
}
