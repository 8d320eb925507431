/*
 * Scheduled task that reads every pending or processing row from the analysis results table, asks
 * the analysis service about each one, and writes the outcome back. run loads the config, builds
 * one service, fetches the rows on a pooled connection and passes each one to pollOne. pollOne
 * either saves the full result, marks the row failed, or updates only its status and progress. All
 * row writes use the same connection, and commit is called once after the loop.
 */
package org.teldatra.plugin.ai.aixflow.exec;

import java.sql.Connection;
import java.util.List;

import org.teldatra.app.cfg.Setup;
import org.teldatra.app.cfg.bean.annotation.Bean;
import org.teldatra.app.exec.scheduler.Task;
import org.teldatra.plugin.ai.aixflow.Config;
import org.teldatra.plugin.ai.aixflow.model.AixFlowResult;
import org.teldatra.plugin.ai.aixflow.model.AixFlowResultDAO;
import org.teldatra.plugin.ai.aixflow.model.AixFlowService;
import org.teldatra.util.Log;

/**
 * Фоновая задача для опроса AIxflow и сохранения результатов.
 * 
 * <p>Запускается по расписанию, проверяет все записи со статусом
 * pending / processing и опрашивает API об их завершении.
 * При статусе completed сохраняет полученный результат обратно в запись.
 * При failed просто ставит статус failed (запись не удаляется).
 */
@Bean
public class AnalysisPoller extends Task
{
    private static final Log log = Log.getLog();

    private static final int MAX_RETRIES = 5;

    public AnalysisPoller()
    {
        super( null );
    }

    @Override
    public String getTitle()
    {
        return "AIxflow Analysis Poller";
    }

    @Override
    public void run()
    {
        Config config = Setup.getSetup().getConfig( Config.class );
        // Without the plugin config the run ends here, before any database connection is taken.
        if( config == null )
        {
            log.debug( "AIxflow config not found, skipping poll" );
            return;
        }

        // A single service instance is shared by every row polled in this run.
        AixFlowService service = new AixFlowService( config );

        try(Connection con = Setup.getSetup().getDBConnectionFromPool())
        {
            // 1. Получить все pending / processing записи
            List<AixFlowResult> pending =
                    AixFlowResultDAO.getPendingOrProcessing( con );

            if( pending.isEmpty() )
            {
                log.debug( "AIxflow poller: nothing to poll" );
                // Returning here skips the commit, but nothing has been written yet.
                return;
            }

            log.info( "AIxflow poller: checking {} pending/processing analyses", pending.size() );

            for( AixFlowResult result : pending )
            {
                // pollOne catches its own exceptions, so one failing row neither stops the loop
                // nor prevents the commit.
                pollOne( con, service, result );
            }

            // Commit happens only once all rows are done; an exception thrown before this point is
            // logged below instead.
            con.commit();
        }
        catch( Exception e )
        {
            log.error( "AIxflow poller run failed", e );
        }
    }

    /**
     * Опрашивает API об одной анализирующей задаче.
     */
    private void pollOne( Connection con, AixFlowService service,
            AixFlowResult result )
    {
        String analysisId = result.getAnalysisId();

        try
        {
            AixFlowService.StatusResponse status = service.getAnalysisStatus( analysisId );

            // Switching on a null status string throws NullPointerException, which is caught and
            // logged below.
            switch( status.status )
            {
                case "completed":
                {
                    // Получить полный результат
                    AixFlowService.AnalysisResult full = service.getAnalysisResult( analysisId );

                    result.setStatus( "completed" );
                    result.setProgress( 100 );
                    result.setText(full.text) ;
                    // A positive duration is stored as its string form; zero or a negative value
                    // becomes null.
                    result.setDurationSec(full.audioDurationSeconds > 0 ? String.valueOf(full.audioDurationSeconds) : null);
                    result.setApiFilename(full.filename);
                    result.setSentimentOverall(full.sentimentOverall);
                    result.setKeywords(full.keywords);
                    result.setSummary(full.summary);
                    result.setRawResponse(full.rawResponse);
                    // This is an upsert: on a duplicate key it updates the existing row, but the
                    // created column is not in the update list, so it keeps its old value.
                    AixFlowResultDAO.saveResult( con, result );
                    log.info( "AIxflow analysis completed: {}", analysisId );
                    break;
                }

                case "failed":
                    result.setStatus( "failed" );
                    // The status is no longer pending or processing, so later runs stop polling
                    // this row.
                    result.setProgress( 0 );
                    AixFlowResultDAO.saveResult( con, result );
                    log.warn( "AIxflow analysis failed: {}", analysisId );
                    break;

                default:
                    // Обновляем прогресс
                    AixFlowResultDAO.updateStatus( con, analysisId, status.status, status.progress );
                    break;
            }
        }
        catch( Exception e )
        {
            // The row keeps its stored status, so it is retried on the next run.
            log.error( "Error polling analysisId={}", analysisId, e );
        }
    }

}
