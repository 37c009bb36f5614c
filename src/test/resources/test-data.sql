INSERT INTO lx_job_task (ljt_id, task_name, task_cycle, class_name, method_name, email, is_open, is_enabled) VALUES
('t1', '启动任务', '* * * * * ?', 'jobTarget', 'startup', '', '1', '1'),
('t2', '失败任务', '* * * * * ?', 'jobTarget', 'fail', 'ops@example.com,dev@example.com', '0', '1'),
('t3', '无效任务', '* * * * * ?', 'jobTarget', 'disabled', '', '1', '0'),
('t4', '修改任务', '* * * * * ?', 'jobTarget', 'updated', '', '1', '1');
