/*
 * Draws line, arrow and curve shapes onto stamped PDF pages through iText. Add_LineArrow and
 * Add_Curve are the entry points: each shifts a JavaText's coordinates by the per-page origin held
 * in parentFillPage, picks that page's over or under content, draws, and returns "1" or an error
 * text. For lines, DrawArrowType paints the heads from a point list and leaves the endpoints of
 * the joining line in nx1..ny2, which drawStraightLine then strokes. For curves, DrawBeZierCurves
 * fills the xx1/yy1/xx2/yy2 control-point fields with one of the solvers and passes them to a
 * drawing routine chosen by curve_type. These fields are instance state, so calls on one instance
 * must not overlap.
 */
package zalnelix;

import com.lowagie.text.pdf.PdfAction;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfGState;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.geom.AffineTransform;


/**
 * Renders one shape per call, using per-page origins and the token reader held by the FillPage it
 * was built with.
 */
public class FillPage_New_LineArrow
{
  /**
   * Source of m_page_ax/m_page_ay and token; it stays null with the no-argument constructor, so
   * the drawing methods then fail.
   */
  FillPage parentFillPage ;

  /**
   * Endpoints of the connecting line: they start at the shape's endpoints and are moved to the tip
   * points supplied by the arrowhead points.
   */
  float nx1 , ny1 , nx2 , ny2 ;
  /**
   * Arrowhead points in page coordinates: the begin head's points first, then the end head's; 20
   * slots fit two heads of at most 10 points each.
   */
  float [] XP = new float [20] ;
  float [] YP = new float [20] ;

  /**
   * Number of points the begin head reads from the point list; it is also the offset where the end
   * head's points start in XP/YP.
   */
  int NP1 = 0 ;
  /**
   * Number of points the end head reads from the point list.
   */
  int NP2 = 0 ;

  public FillPage_New_LineArrow() {
    try {
      jbInit();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }
  public FillPage_New_LineArrow( FillPage fillPage )
  {
    parentFillPage = fillPage ;
  }

  /**
   * Returns "1" on success, or "Error Message:" followed by the exception text. The same applies
   * to Add_Curve.
   */
  public String Add_LineArrow( PdfStamper stamp , JavaText javaText )
  {
    try
    {
      stamp.getWriter();

      PdfContentByte cb = null;

      // Page indexes are zero-based here, while PdfStamper numbers pages from 1, hence index + 1
      // below.
      int index = javaText.pageIndexNumber;
      float ax = parentFillPage.m_page_ax[index];
      float ay = parentFillPage.m_page_ay[index];

      if ( javaText.underContent == 0 ) {
        cb = stamp.getOverContent(index + 1);
      } else {
        cb = stamp.getUnderContent(index + 1);
      }

      // Opacity, colours and dash settings stay inside this saved state, so they do not leak into
      // later drawing on the page.
      cb.saveState();

      // color_trans is a transparency, so a value of 0.25 gives fill and stroke opacity 0.75.
      if( javaText.color_trans != 0 )
      {
        PdfGState gs1 = new PdfGState();
        gs1.setFillOpacity( 1 - javaText.color_trans );
        gs1.setStrokeOpacity( 1 - javaText.color_trans );
        cb.setGState(gs1);
      }

      cb.setColorFill( javaText.color_border );
      cb.setColorStroke( javaText.color_border );

      float ax1 , ay1 , ax2, ay2 ;

      ax1 = javaText.x1 + ax ;
      ay1 = javaText.y1 + ay ;
      ax2 = javaText.x2 + ax ;
      ay2 = javaText.y2 + ay ;

      // With no heads the line runs between the raw endpoints. Otherwise DrawArrowType must run
      // first, because it sets nx1..ny2, which the line then uses.
      if( javaText.arrow_style_begin == 0 && javaText.arrow_style_end == 0 )
      {
        drawStraightLine( ax1 , ay1 , ax2, ay2 , javaText , cb );
      }
      else
      {
        DrawArrowType( ax , ay , javaText , cb );
        drawStraightLine( nx1 , ny1 , nx2, ny2 , javaText , cb );
      }

      cb.restoreState();


    }
    catch( Exception e )
    {
      return "Error Message:" + e.getMessage();
    }
    return "1" ;
  }

  private void jbInit() throws Exception
  {
  }

  /**
   * Sets the dash pattern, cap style, width and stroke colour from border_size and border_style.
   * The dash lengths are multiples of border_size: for example, size 2 with style 3 gives 8 on and
   * 6 off.
   */
  public void SetLineStyle( JavaText javaText , PdfContentByte cb )
  {
    // A border_size of 0 or less keeps whatever dash and cap are already set, but the width below
    // is still applied.
    if( javaText.border_size > 0 )
    {
      if( javaText.border_style == 0 )
      {
        cb.setLineDash(0 ) ;
        cb.setLineCap( 0 );
      }
      else if( javaText.border_style == 1 )
      {
        // Zero-length dashes with round caps draw a row of dots, one every 2 × border_size.
        cb.setLineDash ( 0 , javaText.border_size * 2.f  , 0 ) ;
        cb.setLineCap( 1 );
      }
      else if( javaText.border_style == 2 )
      {
        cb.setLineDash ( javaText.border_size , javaText.border_size , 0 ) ;
        cb.setLineCap( 0 );
      }
      else if( javaText.border_style == 3 )
      {
        cb.setLineDash ( javaText.border_size * 4 , javaText.border_size * 3 , 0 ) ;
        cb.setLineCap( 0 );
      }
      else if( javaText.border_style == 4 )
      {
        // Dash, gap, dot, gap pattern scaled by the line width. Styles 6 and 7 lengthen the dash,
        // and style 7 adds a second dot.
        float [] arr =  new float [] { 4 , 3 , 1 , 3 } ;
        arr[0] *= javaText.border_size ;
        arr[1] *= javaText.border_size;
        arr[2] *= javaText.border_size;
        arr[3] *= javaText.border_size;
        cb.setLineDash ( arr , 0 ) ;
        cb.setLineCap( 0 );
      }
      else if( javaText.border_style == 5 )
      {
        cb.setLineDash ( javaText.border_size * 8 , javaText.border_size * 3 , 0 ) ;
        cb.setLineCap( 0 );
      }
      else if( javaText.border_style == 6 )
      {
        float [] arr =  new float [] { 8 , 3 , 1 , 3 } ;
        arr[0] *= javaText.border_size ;
        arr[1] *= javaText.border_size;
        arr[2] *= javaText.border_size;
        arr[3] *= javaText.border_size;
        cb.setLineDash ( arr , 0 ) ;
        cb.setLineCap( 0 );
      }
      else if( javaText.border_style == 7 )
      {
        float [] arr =  new float [] { 8 , 3 , 1 , 3 , 1 , 3 } ;
        arr[0] *= javaText.border_size ;
        arr[1] *= javaText.border_size;
        arr[2] *= javaText.border_size;
        arr[3] *= javaText.border_size;
        arr[4] *= javaText.border_size;
        arr[5] *= javaText.border_size;
        cb.setLineDash ( arr  , 0 ) ;
        cb.setLineCap( 0 );
      }
    }

    cb.setLineWidth( javaText.border_size );
    if( javaText.color_border != null )
    {
      cb.setColorStroke( javaText.color_border );
    }

  }

  /**
   * Strokes one segment with the current style. newPath afterwards discards any path left open so
   * the next shape starts fresh.
   */
  public void drawStraightLine(float x1, float y1, float x2, float y2 , JavaText javaText , PdfContentByte cb)
  {
    SetLineStyle( javaText , cb) ;

    cb.moveTo( x1 , y1 );
    cb.lineTo( x2 , y2 );


    cb.stroke();

    cb.newPath();

  }


  /**
   * Fills each arrowhead in color_border and moves nx1/ny1 and nx2/ny2 to where the joining line
   * should meet the head. Styles 1 to 5 need 4, 10, 6, 4 and 2 points from points_string; any
   * other style draws nothing and keeps the endpoint.
   */
  void DrawArrowType( float ax , float ay , JavaText javaText , PdfContentByte cb )
  {
    cb.newPath() ;

    // Width 0 makes the outlines of the filled heads the thinnest line the device can draw.
    cb.setLineWidth( 0 );

    nx1 = javaText.x1 + ax ;
    ny1 = javaText.y1 + ay ;

    nx2 = javaText.x2 + ax ;
    ny2 = javaText.y2 + ay ;

    switch( javaText.arrow_style_begin )
    {
    case 1 :
      NP1 = 4 ;
      break ;
    case 2 :
      NP1 = 10 ;
      break ;
    case 3 :
      NP1 = 6 ;
      break ;
    case 4 :
      NP1 = 4 ;
      break ;
    case 5 :
      NP1 = 2 ;
      break ;
    default :
      NP1 = 0 ;
      break ;
    }

    switch( javaText.arrow_style_end )
    {
    case 1 :
      NP2 = 4 ;
      break ;
    case 2 :
      NP2 = 10 ;
      break ;
    case 3 :
      NP2 = 6 ;
      break ;
    case 4 :
      NP2 = 4 ;
      break ;
    case 5 :
      NP2 = 2 ;
      break ;
    default :
      NP2 = 0 ;
      break ;
    }


    // Clears all slots so unused entries read as 0 rather than values from a previous call.
    for( int i = 0 ; i< 20 ; i++ )
    {
      XP[i] = 0 ;
      YP[i] = 0 ;
    }

    // Resets the token reader's column position, so reading starts at the beginning of
    // points_string.
    parentFillPage.token.posColumn = 0 ;
    for( int i = 0 ; i < NP1 + NP2 ; i++ )
    {
      // Each point takes two values in a row, x then y, and each is shifted by the page origin.
      XP[i] = ax + Float.parseFloat( parentFillPage.token.Token_Column( javaText.points_string ) ) ;
      YP[i] = ay + Float.parseFloat( parentFillPage.token.Token_Column( javaText.points_string ) ) ;
    }

    switch( javaText.arrow_style_begin )
    {
    // Triangle head from points 0 to 2. Point 3 is where the line attaches, so the line does not
    // run through the filled tip.
    case 1 :

      cb.moveTo( XP[0] , YP[0] );
      cb.lineTo( XP[1] , YP[1] );
      cb.lineTo( XP[2] , YP[2] );

      cb.setColorFill( javaText.color_border ) ;

      cb.closePathFillStroke();

      nx1 = XP[3] ;
      ny1 = YP[3] ;

      break ;
    case 2 :

      // Nine-point outline, then two dots of diameter border_size at points 2 and 7. Point 9 is
      // the line's attach point.
      cb.moveTo( XP[0] , YP[0] );
      for( int i = 1 ; i < 9 ; i++ )
      {
        cb.lineTo( XP[i] , YP[i] );
      }

      cb.setColorFill( javaText.color_border ) ;
      cb.closePathFillStroke();

         cb.circle( XP[2] , YP[2] , javaText.border_size / 2.f );
         cb.circle( XP[7] , YP[7] , javaText.border_size / 2.f );

        cb.fillStroke() ;

      nx1 = XP[9] ;
      ny1 = YP[9] ;

        break ;
    case 3 :

      cb.moveTo( XP[0] , YP[0] );
      for( int i = 1 ; i < 5 ; i++ )
        cb.lineTo( XP[i] , YP[i] );

      cb.setColorFill( javaText.color_border );
      cb.closePathFillStroke();

      nx1 = XP[5] ;
      ny1 = YP[5] ;

      break ;
    case 4 :
      cb.moveTo( XP[0] , YP[0] );
      for( int i = 1 ; i < 4 ; i++ )
        cb.lineTo( XP[i] , YP[i] );
      cb.setColorFill( javaText.color_border ) ;
      cb.closePathFillStroke();

      nx1 = javaText.x1 + ax ;
      ny1 = javaText.y1 + ay ;

      break ;
    // Ellipse head on the endpoint. The two points here are parameters, not positions, so the page
    // offset added during reading is taken back off. Point 0 gives width and height, and point 0's
    // second value after it gives the angle in degrees.
    case 5 :
        nx1 = javaText.x1 + ax ;
        ny1 = javaText.y1 + ay ;
        XP[0] -= ax ; YP[0] -= ay ; XP[1] -= ax ;

      AffineTransform tf = new AffineTransform() ;

      // Rotates about the endpoint so the ellipse, centred there, turns in place.
      tf.setToRotation( XP[1] / 180.f * Math.PI , nx1 , ny1 ) ;
      cb.transform( tf ) ;

      cb.ellipse( nx1 - XP[0]/2.f , ny1 - YP[0] / 2.f , nx1 + XP[0] /2.f , ny1 + YP[0]/2.f );
      cb.fill();

      // The inverse rotation undoes the transform, because this path has no save/restore of its
      // own.
      tf.setToRotation( -XP[1] / 180.f * Math.PI , nx1 , ny1 ) ;
      cb.transform( tf ) ;

      break ;

    default:
      break;
    }

    // Mirrors the begin-head cases, reading this head's points from offset NP1. With NP1 = 4
    // (style 1), for example, the end head's points start at XP[4].
    switch( javaText.arrow_style_end )
    {
    case 1 :

      cb.moveTo( XP[NP1 + 0] , YP[NP1 + 0] );
      cb.lineTo( XP[NP1 + 1] , YP[NP1 + 1] );
      cb.lineTo( XP[NP1 + 2] , YP[NP1 + 2] );
      cb.setColorFill( javaText.color_border ) ;
      cb.closePathFillStroke();

      nx2 = XP[NP1 + 3] ;
      ny2 = YP[NP1 + 3] ;


      break ;
    case 2 :

      cb.moveTo( XP[NP1 + 0] , YP[NP1 + 0] );
      for( int i = 1 ; i < 9 ; i++ )
      {
        cb.lineTo( XP[NP1 + i] , YP[NP1 + i] );
      }

      cb.setColorFill( javaText.color_border ) ;
      cb.closePathFillStroke();

            cb.circle( XP[NP1+2] , YP[NP1+2] , javaText.border_size / 2.f );
            cb.circle( XP[NP1+7] , YP[NP1+7] , javaText.border_size / 2.f );

          cb.fillStroke() ;

      nx2 = XP[NP1+9] ;
      ny2 = YP[NP1+9] ;

        break ;
    case 3 :

      cb.moveTo( XP[NP1+0] , YP[NP1+0] );
      for( int i = 1 ; i < 5 ; i++ )
        cb.lineTo( XP[NP1+i] , YP[NP1+i] );

      cb.setColorFill( javaText.color_border );
      cb.closePathFillStroke();

      nx2 = XP[NP1+5] ;
      ny2 = YP[NP1+5] ;

      break ;


    case 4 :
      cb.moveTo( XP[NP1+0] , YP[NP1+0] );
      for( int i = 1 ; i < 4 ; i++ )
        cb.lineTo( XP[NP1+i] , YP[NP1+i] );
      cb.setColorFill( javaText.color_border ) ;
      cb.closePathFillStroke();

      nx2 = javaText.x2 + ax ;
      ny2 = javaText.y2 + ay;

      break ;

    // Same parameter decoding as the begin ellipse, but centred on the second endpoint.
    case 5 :
        nx2 = javaText.x2 + ax ;
        ny2 = javaText.y2 + ay;
        XP[NP1+0] -= ax ; YP[NP1+0] -= ay ; XP[NP1+1] -= ax ;

      AffineTransform tf = new AffineTransform() ;

      tf.setToRotation( XP[NP1+1] / 180.f * Math.PI , nx2 , ny2 ) ;
      cb.transform( tf ) ;

      cb.ellipse( nx2 - XP[NP1+0]/2.f , ny2 - YP[NP1+0] / 2.f , nx2 + XP[NP1+0] /2.f , ny2 + YP[NP1+0]/2.f );
      cb.fill();

      tf.setToRotation( -XP[NP1+1] / 180.f * Math.PI , nx2 , ny2 ) ;
      cb.transform( tf ) ;

      break ;

    default:
      break;
    }


  }
    /**
     * Draws a curve described by curve_points_* and curve_flags, and can attach a link action over
     * its bounding box.
     */
    public String Add_Curve( PdfStamper stamp , JavaText javaText )
    {
      try
      {
        PdfWriter writer = stamp.getWriter();

        PdfContentByte cb = null;

        int index = javaText.pageIndexNumber;
        float ax = parentFillPage.m_page_ax[index];
        float ay = parentFillPage.m_page_ay[index];

        float ax1 , ay1 , ax2, ay2 ;

        ax1 = javaText.x1 + ax ;
        ay1 = javaText.y1 + ay ;
        ax2 = javaText.x2 + ax ;
        ay2 = javaText.y2 + ay ;

        // Shifts the points in place, so afterwards the JavaText holds page coordinates, not
        // relative ones.
        for( int i = 0 ; i < javaText.curve_points_count ; i++ )
        {
          javaText.curve_points_X[i] += ax ;
          javaText.curve_points_Y[i] += ay ;
        }

        if ( javaText.underContent == 0 ) {
          cb = stamp.getOverContent(index + 1);
        } else {
          cb = stamp.getUnderContent(index + 1);
        }

        // The style is set before DrawBeZierCurves saves state, so it remains in effect on this
        // content afterwards.
        SetLineStyle( javaText , cb ) ;

        DrawBeZierCurves( cb , javaText , ax1 , ay1 , ax2, ay2 ) ;

        // "NO:0000" marks no action. The action rectangle runs from (x1, y2) at lower left to (x2,
        // y1) at upper right.
        if( javaText.action_string.compareTo( "NO:0000" ) != 0 )
        {
          PdfAction ac = parentFillPage.token.GetPdfAction( javaText.action_string , writer ) ;
          if( ac != null )
          {
            cb.setAction( ac , ax1 , ay2 , ax2 , ay1 );
          }
        }

      }
      catch( Exception e )
      {
        return "Error Message:" + e.getMessage();
      }
      return "1" ;
    }

  /**
   * Bezier control points for each segment i: (xx1, yy1) leaves point i and (xx2, yy2) arrives at
   * point i+1. rhs and tmp are scratch space for the tridiagonal solves.
   */
  float[] xx1 = null ;float[] yy1 = null ;
  float[] xx2 = null ;float[] yy2 = null ;
  float[] rhs = null ;float[] tmp = null ;

  /**
   * Sizes the control arrays, computes the control points for the curve type, and rotates points
   * and controls about the centre of the box. It then draws with the routine for the type inside a
   * saved state that carries the transparency.
   */
  public void DrawBeZierCurves( PdfContentByte cb , JavaText javaText , float ax1 , float ay1 , float ax2, float ay2 )
  {
    // n counts segments: points - 1 for an open curve, plus one for the closing segment back to
    // the first point.
    int n = javaText.curve_points_count - 1 ;
    if( javaText.curve_close_flag == 1 ) n++ ;

    xx1 = new float[n + 5] ;
    yy1 = new float[n + 5] ;
    xx2 = new float[n + 5] ;
    yy2 = new float[n + 5] ;

    // Types 1 to 5 share one smooth solve. Closed curves of up to 30 points use the exact cyclic
    // solve; larger ones use the open solve extended across the seam. Type 7 needs no control
    // points.
    if( javaText.curve_type < 6 )
    {
      if( javaText.curve_close_flag == 0 )
      {
        GetControls_ManyPoints( javaText ) ;
      }
      else
      {
        if( javaText.curve_points_count > 30 )
        {
          GetControls_ManyPoints( javaText ) ;
        }
        else
        {
          GetCurveControlPoints_Close_Few_Points( javaText ) ;
        }
      }
    }
    else if( javaText.curve_type == 6 )
    {
      int iBegin = 0 , iEnd = 0 ;

      // a flag of -1 ends one separate sub-curve
      for( int i = 0 ; i < javaText.curve_points_count ; i++ )
      {
        if( javaText.curve_flags[i] == -1 || i == javaText.curve_points_count - 1 )
        {
          // The sub-curve ends at a point flagged -1 or at the last point. Each solve writes only
          // its own index range of the shared arrays.
          iEnd = i ;
          GetControls_ManyPoints( javaText , iBegin , iEnd ) ;

          iBegin = i + 1 ;
        }
      }

    }

    // Standard counter-clockwise rotation about the centre (xc, yc): with 90°, a point at (xc +
    // 10, yc) moves to (xc, yc + 10).
    if( javaText.rotate_deg != 0 )
    {
      double xc = ( ax1 + ax2 ) / 2.f ;
      double yc = ( ay1 + ay2 ) / 2.f ;
      double ang = javaText.rotate_deg * Math.PI / 180. ;

      double xtmp , ytmp ;

      // Runs to n inclusive because segment n-1 ends at point n. There are only n pairs of
      // controls.
      for( int i = 0 ; i <= n ; i++ )
      {
        xtmp = javaText.curve_points_X[i] - xc ;
        ytmp = javaText.curve_points_Y[i] - yc ;

        javaText.curve_points_X[i] = ( float )( xtmp * Math.cos( ang ) - ytmp * Math.sin( ang ) + xc );
        javaText.curve_points_Y[i] = ( float )( xtmp * Math.sin( ang ) + ytmp * Math.cos( ang ) + yc );
      }

      for( int i = 0 ; i < n ; i++ )
      {
        xtmp = xx1[i] - xc ;
        ytmp = yy1[i] - yc ;

        xx1[i] = ( float )( xtmp * Math.cos( ang ) - ytmp * Math.sin( ang ) + xc );
        yy1[i] = ( float )( xtmp * Math.sin( ang ) + ytmp * Math.cos( ang ) + yc );
      }

      for( int i = 0 ; i < n ; i++ )
      {
        xtmp = xx2[i] - xc ;
        ytmp = yy2[i] - yc ;

        xx2[i] = ( float )( xtmp * Math.cos( ang ) - ytmp * Math.sin( ang ) + xc );
        yy2[i] = ( float )( xtmp * Math.sin( ang ) + ytmp * Math.cos( ang ) + yc );
      }
    }


    cb.saveState();

    if( javaText.color_trans != 0 )
    {
      PdfGState gs1 = new PdfGState();
      gs1.setFillOpacity( 1 - javaText.color_trans );
      gs1.setStrokeOpacity( 1 - javaText.color_trans );
      cb.setGState(gs1);
    }

    if( javaText.curve_type == 7 )
    {
      Draw_Curve_Type7( cb , javaText , ax1 , ay1 , ax2, ay2 , n ) ;
    }
    else if( javaText.curve_type == 6 )
    {
      Draw_Curve_Type6( cb , javaText , ax1 , ay1 , ax2, ay2 , n ) ;
    }
    else
    {
      Draw_Curve_Type1_5(  cb , javaText , ax1 , ay1 , ax2, ay2 , n ) ;
    }


    cb.restoreState();

  }

  /**
   * Used for curve types 1 to 5: each segment is a Bezier when its flag is 1 and a straight line
   * otherwise. For closed curves, the last segment ends at the copy of point 0 that the solvers
   * store after the last point.
   */
  public void Draw_Curve_Type1_5( PdfContentByte cb , JavaText javaText , float ax1 , float ay1 , float ax2, float ay2 , int n )
  {
    // With a white-out colour, the same outline is first closed and filled, so the stroke below
    // sits on top of the fill.
    if( javaText.color_white_out != null )
    {
      cb.moveTo( javaText.curve_points_X[0] , javaText.curve_points_Y[0] );
      for( int i = 0 ; i < n ; i++ )
      {
        if( javaText.curve_flags[i] == 1 )
        {
          cb.curveTo( xx1[i] , yy1[i] , xx2[i] , yy2[i] , javaText.curve_points_X[i+1] , javaText.curve_points_Y[i+1] );
        }
        else
        {
          cb.lineTo( javaText.curve_points_X[i+1] , javaText.curve_points_Y[i+1] );
        }
      }
      cb.closePath();

      cb.setColorFill( javaText.color_white_out );
      cb.fill() ;
    }

    cb.moveTo( javaText.curve_points_X[0] , javaText.curve_points_Y[0] );
    for( int i = 0 ; i < n ; i++ )
    {
      if( javaText.curve_flags[i] == 1 )
      {
        cb.curveTo( xx1[i] , yy1[i] , xx2[i] , yy2[i] , javaText.curve_points_X[i+1] , javaText.curve_points_Y[i+1] );
      }
      else
      {
        cb.lineTo( javaText.curve_points_X[i+1] , javaText.curve_points_Y[i+1] );
      }
    }
    cb.stroke();
  }

  /**
   * Strokes several independent sub-curves, breaking at each point flagged -1. The white-out here
   * is the box around the shape, not the curve's interior.
   */
  public void Draw_Curve_Type6( PdfContentByte cb , JavaText javaText , float ax1 , float ay1 , float ax2, float ay2 , int n )
  {

    if( javaText.color_white_out != null )
    {
      cb.saveState() ;

      double ANG = ( javaText.rotate_deg ) / 180.f * Math.PI ;

      // The box is widened by border_size on every side and turned by rotate_deg about its centre,
      // matching the rotation applied to the points.
      cb.transform( AffineTransform.getRotateInstance( ANG , ( ax1 + ax2 ) / 2.f , ( ay1 + ay2 ) / 2.f ) ) ;

      float w = javaText.border_size;
      cb.setColorFill( javaText.color_white_out );
      cb.rectangle( ax1 - w , ay2 - w , ax2 - ax1 + 2 * w , ay1 - ay2 + 2 * w );
      cb.fill();

      cb.restoreState() ;
    }

    cb.newPath() ;
    cb.moveTo( javaText.curve_points_X[0] , javaText.curve_points_Y[0] );
    for( int i = 0 ; i <= n ; i++ )
    {
        // The i < n check stops point n, the last one, from starting a segment to a point that
        // does not exist.
        if( javaText.curve_flags[i] >= 0 )
        {
          if( i < n )
          {
            if( javaText.curve_flags[i] == 1 )
            {
              cb.curveTo( xx1[i] , yy1[i] , xx2[i] , yy2[i] , javaText.curve_points_X[i+1] , javaText.curve_points_Y[i+1] );
            }
            else
            {
              cb.lineTo( javaText.curve_points_X[i+1] , javaText.curve_points_Y[i+1] );
            }
          }
        }
        else
        {
          // A -1 flag ends the current sub-curve: it is stroked on its own and the pen jumps to
          // the next point without drawing.
          cb.stroke() ;
          cb.newPath();

          cb.moveTo( javaText.curve_points_X[i+1] , javaText.curve_points_Y[i+1] );
        }
    }
    cb.stroke() ;

    cb.newPath() ;
  }


  // cloud border: each segment is drawn as a row of small arcs
  public void Draw_Curve_Type7( PdfContentByte cb , JavaText javaText , float ax1 , float ay1 , float ax2, float ay2 , int n )
  {
    float X1 , Y1 , X2 , Y2 , deg ;
    double ang , LEN ;
    int N ;
    float xc , yc , R0 ;

    // Spacing between scallop centres along each segment, in user space units.
    double lenSmall = 13.714285714285714 ;

    // Copies the first point after the last one, so the closing segment n-1 ends where the curve
    // began.
    if( javaText.curve_close_flag == 1 )
    {
      javaText.curve_points_X[javaText.curve_points_count] = javaText.curve_points_X[0] ;
      javaText.curve_points_Y[javaText.curve_points_count] = javaText.curve_points_Y[0] ;
    }


    if( javaText.color_white_out != null )
    {
      cb.newPath() ;

      for( int i = 0 ; i < n ; i++ )
      {
        X1 = javaText.curve_points_X[i] ;
        Y1 = javaText.curve_points_Y[i] ;

        X2 = javaText.curve_points_X[i+1] ;
        Y2 = javaText.curve_points_Y[i+1] ;

        LEN = Math.sqrt( ( ( X1 - X2 ) * ( X1 - X2 ) + ( Y1 - Y2 ) * ( Y1 - Y2 ) ) ) ;
        // Rounded number of scallops: a segment 100 long gives 100 / 13.714 + 0.5 = 7.79, so 7
        // arcs. Segments shorter than half the spacing get none, including zero-length ones.
        N = ( int )( LEN / lenSmall + 0.5 ) ;

        // acos gives 0 to π. Mirroring when y rises turns ang into a clockwise angle, which is why
        // yc below subtracts the sine.
        ang = Math.acos( ( X2 - X1 ) / LEN ) ;
        if( Y2 > Y1 ) ang = 2. * Math.PI - ang ;

        deg = ( float )( ang / Math.PI * 180.f ) ;

        for( int ii = 0 ; ii < N ; ii++ )
        {
          xc = ( float )( X1 + lenSmall * ( ii + 0.5f ) * Math.cos( ang ) );
          yc = ( float )( Y1 - lenSmall * ( ii + 0.5f ) * Math.sin( ang ) ) ;

          // The radius, about 8.33, is larger than half the spacing (about 6.86), so neighbouring
          // scallops overlap.
          R0 = ( float )( lenSmall * 51.0 / 84.0 ) ;

          // Only the very first arc goes through cb.arc, which starts the subpath with a moveTo.
          // All later arcs go through Wang.arcWang.
          if( i == 0 && ii == 0 )
          {
            if( javaText.cloud_Inside == 0 )
            {
              cb.arc( xc - R0 , yc - R0 , xc + R0 , yc + R0 , ( 180 - 35 ) - deg , -110.0f );
            }
            else
            {
                cb.arc( xc - R0 , yc - R0 , xc + R0 , yc + R0 , -145.f - deg , 110.0f ) ;
            }
          }
          else
          {
            if( javaText.cloud_Inside == 0 )
            {
              Wang.arcWang(cb, xc - R0 , yc - R0 , xc + R0 , yc + R0 , ( 180 - 35 ) - deg , -110.0f );
            }
            else
            {
                Wang.arcWang(cb, xc - R0 , yc - R0 , xc + R0 , yc + R0 , -145.f - deg , 110.0f ) ;
            }
          }
        }


      }

      // The arcs are joined into one closed region and filled in the white-out colour before the
      // outline is stroked over it.
      cb.closePath() ;
      cb.setColorFill( javaText.color_white_out ) ;

      cb.fill() ;
    }


    cb.newPath() ;
    for( int i = 0 ; i < n ; i++ )
    {
      X1 = javaText.curve_points_X[i] ;
      Y1 = javaText.curve_points_Y[i] ;

      X2 = javaText.curve_points_X[i+1] ;
      Y2 = javaText.curve_points_Y[i+1] ;

      LEN = Math.sqrt( ( ( X1 - X2 ) * ( X1 - X2 ) + ( Y1 - Y2 ) * ( Y1 - Y2 ) ) ) ;
      N = ( int )( LEN / lenSmall + 0.5 ) ;

      ang = Math.acos( ( X2 - X1 ) / LEN ) ;
      if( Y2 > Y1 ) ang = 2. * Math.PI - ang ;

      deg = ( float )( ang / Math.PI * 180.f ) ;

      for( int ii = 0 ; ii < N ; ii++ )
      {
        xc = ( float )( X1 + lenSmall * ( ii + 0.5f ) * Math.cos( ang ) );
        yc = ( float )( Y1 - lenSmall * ( ii + 0.5f ) * Math.sin( ang ) ) ;

        R0 = ( float )( lenSmall * 51.0 / 84.0 ) ;

        // Each stroked scallop sweeps 135° starting 10° from the segment direction. cloud_Inside
        // flips the bulge to the other side by adding 180°.
        if( javaText.cloud_Inside == 0 )
        {
          cb.arc( xc - R0 , yc - R0 , xc + R0 , yc + R0 , 10.0f - deg , 135.f );
        }
        else
        {
            cb.arc( xc - R0 , yc - R0 , xc + R0 , yc + R0 , ( 10.0f - deg ) - 180.f , 135.f );
        }


      }
    }
    cb.stroke() ;
    cb.newPath() ;
  }


  // control points of a smooth open curve, solved as a tridiagonal system per axis
  public void GetControls_ManyPoints( JavaText javaText )
  {
    int i , n = javaText.curve_points_count - 1 ;
    float b;
    // With two points the control points sit on the anchors, so the single segment is straight;
    // a single point gets none.
    if( n <= 1 )
    {
      if( n == 1 )
      {
        xx1[0] = javaText.curve_points_X[0] ; yy1[0] = javaText.curve_points_Y[0] ;
        xx2[0] = javaText.curve_points_X[1] ; yy2[0] = javaText.curve_points_Y[1] ;
      }
      return ;
    }

    rhs = new float[n+5];
    tmp = new float[n+5];

    // Closed curves append copies of the first three points, so the solve runs past the seam and
    // the closing segment gets smooth controls. The drawing uses only the first segments.
    if( javaText.curve_close_flag == 1 )
    {
      for( int ii = 0 ; ii < 3 ; ii++ )
      {
        javaText.curve_points_X[javaText.curve_points_count +  ii] = javaText.curve_points_X[ii] ;
        javaText.curve_points_Y[javaText.curve_points_count +  ii] = javaText.curve_points_Y[ii] ;
      }

      n += 3 ;
    }

    // Row i reads P[i-1]·1 + 4·P1[i] + P1[i+1] = 4·P[i] + 2·P[i+1]. The first and last rows use
    // the end conditions set below.
    for ( i = 1 ; i < n - 1 ; ++i)
      rhs[i] = 4 * javaText.curve_points_X[i] + 2 * javaText.curve_points_X[i+1];

    rhs[0] = javaText.curve_points_X[0] + 2 * javaText.curve_points_X[1];
    rhs[n-1] = ( 8 * javaText.curve_points_X[n-1] + javaText.curve_points_X[n] ) / 2;

    b = 2.0f;
    // Forward sweep of the Thomas algorithm. tmp keeps each elimination factor for the back
    // substitution that follows.
    xx1[0] = rhs[0] / b ;
    for( i = 1; i < n; i++)
    {
      tmp[i] = 1.0f / b;
      // The last row has diagonal 3.5 instead of 4, so the curve ends with zero second derivative.
      b = ( i < n-1 ? 4.0f : 3.5f ) - tmp[i];
      xx1[i] = (rhs[i] - xx1[i-1]) / b;
    }
    // Back substitution. For three collinear points 0, 10, 20, this gives first controls 3.33 and
    // 13.33, so the segments are split into even thirds.
    for( i = 1; i < n; i++)
      xx1[n-i-1] -= tmp[n-i] * xx1[n-i];


    for ( i = 1 ; i < n - 1 ; ++i)
      rhs[i] = 4 * javaText.curve_points_Y[i] + 2 * javaText.curve_points_Y[i+1];

    rhs[0] = javaText.curve_points_Y[0] + 2 * javaText.curve_points_Y[1];
    rhs[n-1] = ( 8 * javaText.curve_points_Y[n-1] + javaText.curve_points_Y[n] ) / 2;

    b = 2.0f;
    yy1[0] = rhs[0] / b ;
    for( i = 1; i < n; i++)
    {
      tmp[i] = 1.0f / b;
      b = ( i < n-1 ? 4.0f : 3.5f ) - tmp[i];
      yy1[i] = (rhs[i] - yy1[i-1]) / b;
    }
    for( i = 1; i < n; i++)
      yy1[n-i-1] -= tmp[n-i] * yy1[n-i];

    // Each second control mirrors the next segment's first control through the shared point, which
    // keeps the tangents continuous. The last one is halfway between the end point and the last
    // first control: (20 + 13.33) / 2 = 16.67 in the example.
    for( i = 0; i < n; i++)
    {
      if( i < n-1 )
      {
        xx2[i] = 2 * javaText.curve_points_X[i+1] - xx1[i+1];
        yy2[i] = 2 * javaText.curve_points_Y[i+1] - yy1[i+1];
      }
      else
      {
        xx2[i] = ( javaText.curve_points_X[n] + xx1[n-1] ) / 2;
        yy2[i] = ( javaText.curve_points_Y[n] + yy1[n-1] ) / 2;
      }
    }
  }

  /**
   * Same solve as the open-curve version over points iBegin..iEnd: local row i maps to array index
   * i + iBegin in both the point and control arrays.
   */
  public void GetControls_ManyPoints( JavaText javaText , int iBegin , int iEnd )
  {
    int i ;
    int n = iEnd - iBegin ;

    float b;
    // A sub-curve of two points is a straight segment, as in the open-curve solve above; a lone
    // point, which can also come at the end of the list, gets none.
    if( n <= 1 )
    {
      if( n == 1 )
      {
        xx1[iBegin] = javaText.curve_points_X[iBegin] ; yy1[iBegin] = javaText.curve_points_Y[iBegin] ;
        xx2[iBegin] = javaText.curve_points_X[iEnd] ; yy2[iBegin] = javaText.curve_points_Y[iEnd] ;
      }
      return ;
    }

    rhs = new float[n+5];
    tmp = new float[n+5];

    for ( i = 1 ; i < n - 1 ; ++i)
      rhs[i] = 4 * javaText.curve_points_X[i + iBegin] + 2 * javaText.curve_points_X[i+1 + iBegin];

    rhs[0] = javaText.curve_points_X[0 + iBegin] + 2 * javaText.curve_points_X[1 + iBegin];
    rhs[n-1] = ( 8 * javaText.curve_points_X[n-1 + iBegin] + javaText.curve_points_X[n + iBegin] ) / 2;

    b = 2.0f;
    xx1[0 + iBegin] = rhs[0] / b ;
    for( i = 1; i < n; i++)
    {
      tmp[i] = 1.0f / b;
      b = ( i < n-1 ? 4.0f : 3.5f ) - tmp[i];
      xx1[i + iBegin] = (rhs[i] - xx1[i-1 + iBegin]) / b;
    }
    for( i = 1; i < n; i++)
      xx1[n-i-1 + iBegin] -= tmp[n-i] * xx1[n-i + iBegin];


    for ( i = 1 ; i < n - 1 ; ++i)
      rhs[i] = 4 * javaText.curve_points_Y[i + iBegin] + 2 * javaText.curve_points_Y[i+1 + iBegin];

    rhs[0] = javaText.curve_points_Y[0 + iBegin] + 2 * javaText.curve_points_Y[1 + iBegin];
    rhs[n-1] = ( 8 * javaText.curve_points_Y[n-1 + iBegin] + javaText.curve_points_Y[n + iBegin] ) / 2;

    b = 2.0f;
    yy1[0 + iBegin] = rhs[0] / b ;
    for( i = 1; i < n; i++)
    {
      tmp[i] = 1.0f / b;
      b = ( i < n-1 ? 4.0f : 3.5f ) - tmp[i];
      yy1[i + iBegin] = (rhs[i] - yy1[i-1 + iBegin]) / b;
    }
    for( i = 1; i < n; i++)
      yy1[n-i-1 + iBegin] -= tmp[n-i] * yy1[n-i + iBegin];

    for( i = 0; i < n; i++)
    {
      if( i < n-1 )
      {
        xx2[i + iBegin] = 2 * javaText.curve_points_X[i+1 + iBegin] - xx1[i+1 + iBegin];
        yy2[i + iBegin] = 2 * javaText.curve_points_Y[i+1 + iBegin] - yy1[i+1 + iBegin];
      }
      else
      {
        xx2[i + iBegin] = ( javaText.curve_points_X[n + iBegin] + xx1[n-1 + iBegin] ) / 2;
        yy2[i + iBegin] = ( javaText.curve_points_Y[n + iBegin] + yy1[n-1 + iBegin] ) / 2;
      }
    }
  }
  /**
   * Exact closed-curve controls. For each axis, the cyclic solve gives a tangent offset c per
   * point, and segment i uses P[i] + c[i] and P[i+1] - c[i+1], with the next index wrapping to 0.
   */
  public void GetCurveControlPoints_Close_Few_Points( JavaText javaText )
  {
    double[] r;
    double[] c;
    double[] ap;
    double[] bp;

    int num = javaText.curve_points_count ;
    int nexti ;

    // Newly allocated arrays start at zero, so with 2 points or fewer, where the solve returns
    // early, every offset is 0 and every segment is straight.
    ap = new double[ num + 5 ] ;
    bp = new double[ num + 5 ] ;
    r = new double[ num + 5 ] ;
    c = new double[ num + 5 ] ;


    if( javaText.curve_close_flag == 1 )
    {
      javaText.curve_points_X[javaText.curve_points_count] = javaText.curve_points_X[0] ;
      javaText.curve_points_Y[javaText.curve_points_count] = javaText.curve_points_Y[0] ;
    }

    for( int i = 0 ; i < num ; i++ )  ap[i] = javaText.curve_points_X[i] ;

    GetCurveControlPoints_Close_Coef( ap , bp , r , c , num ) ;

    for ( int i = 0 ; i < num ; i++)
    {
      nexti = ( i + 1 ) % ( num ) ;

      xx1[i] = javaText.curve_points_X[i] + ( float )c[i] ;
      xx2[i] = javaText.curve_points_X[nexti] - ( float )c[nexti] ;
    }


    // Reuses the same work arrays for the y axis. The solve overwrites every entry it reads.
    for( int i = 0 ; i < num ; i++ )  ap[i] = javaText.curve_points_Y[i] ;

    GetCurveControlPoints_Close_Coef( ap , bp , r , c , num ) ;

    for ( int i = 0 ; i < num ; i++)
    {
      nexti = ( i + 1 ) % ( num ) ;

      yy1[i] = javaText.curve_points_Y[i] + ( float )c[i] ;
      yy2[i] = javaText.curve_points_Y[nexti] - ( float )c[nexti] ;
    }
  }


  // solves the cyclic tridiagonal system for the tangent offsets of a closed curve
  public void GetCurveControlPoints_Close_Coef( double[] a , double[] bp , double[] r , double[] c , int num  )
  {

    int n = num ;

    if( n <= 2 ) { return ; }

    int i , m ;
    double den ;

    // Central differences of the coordinates, with the neighbours of the first and last entries
    // taken from the other end.
    bp[0] = a[1] - a[n-1];
    for ( i = 1 ; i < n - 1 ; i++)
      bp[i] = a[i + 1] - a[i-1];
    bp[n-1] = a[0] - a[n-2];

    // Builds r, proportional to the first row of the inverse of the cyclic matrix. For n = 3 this
    // gives r = {5, -1, -1} with den = 18; for n = 4 it gives {7, -2, 1, -2} with den = 24.
    m = n >> 1 ;
    r[m] = 1 ;
    r[m-1] = ( ( n & 1 ) != 0 ? 5. : 2. ) ;
    for ( i = m-2 ; i >= 0 ; i--) r[i] = 4 * r[i+1] - r[i+2];
    for ( i = 1 ; i <= m ; i += 2)  r[i] = -r[i];
    for ( i = m+1 ; i < n ; i++ ) r[i] = r[n-i];

    c[0] = 0.0;
    c[n-1] = 0.0;
    // Row 0 of the inverse gives c[0]. The same row, read backwards, gives c[n-1], because the
    // matrix is symmetric under reversal.
    for ( i = n-1 ; i >= 0 ; i--)
    {
      c[0] += r[i] * bp[i];
      c[n-1] += r[i] * bp[n-1-i];
    }

    den = 4 * r[0] + r[1] + r[n-1];
    c[0] /= den;
    c[n-1] /= den;

    // With c[0] and c[n-1] known, row 0 gives c[1], and each following row gives the next unknown,
    // up to c[n-2].
    c[1] = bp[0] - 4 * c[0] - c[n-1];
    for ( i = 1 ; i < n-2 ; i++)
      c[i+1] = bp[i] - 4 * c[i] - c[i-1];
  }

}
